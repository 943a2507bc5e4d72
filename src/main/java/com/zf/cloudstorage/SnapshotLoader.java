/*
 * Executor task behind refresh: it lists the player's snapshots, opens each whose name equals a
 * slot number, deserializes its map into a fresh slot list, then queues LoadSuccessTask on the GL
 * thread; any exception queues LoadFailureTask instead. The success flag turns false when a listed
 * snapshot cannot be opened, yet the other slots still load.
 */
package com.zf.cloudstorage;

import java.util.List;
import java.util.Map;

import com.google.android.gms.common.data.DataBuffer;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;

import logging.Logger;

class SnapshotLoader implements Runnable {
	final int slot;
	final GoogleSavedGamesCloudStorage storage;
	
	SnapshotLoader(GoogleSavedGamesCloudStorage storage, 
					int slot) {
		this.storage = storage;
		this.slot = slot;
	}
	
	@Override
	public void run() {
		try {
			Logger.d("ZGoogleSavedGamesCloudStorage", "Loading snapsot...");

			
			// false skips a forced reload from the service; await blocks this executor thread.
			final Snapshots.LoadSnapshotsResult snapshots = 
					Games.Snapshots.load(storage.client, false).await();

			DataBuffer<SnapshotMetadata> metadata = snapshots.getSnapshots();
			
			Logger.d("ZGoogleSavedGamesCloudStorage", "Shapshots metadata loaded, status = " + snapshots.getStatus()
					+", count = "+metadata.getCount()); 

			List<Map<String, Object>> tmpSnapshots = 
					GoogleSavedGamesCloudStorage.createSlotList();
			boolean success = true;
			for(int i=0;i<ZCloudStorage.SLOTS;++i) {
				Map<String, Object> readData = null;
				// A slot with no snapshot of its name stays null, so the cache reports it as empty
				// after the update.
				for(SnapshotMetadata metaSnapshot:metadata) {
					if(!metaSnapshot.getUniqueName().equals(""+i)) continue;

					
					// May merge conflicts and wait on the GL thread, which is why this work runs
					// on the executor.
					final Snapshot snapshot = storage.openSnapshot(i, 0); 
					if(null!=snapshot) {
						readData = GoogleSavedGamesCloudStorage.deserialize(snapshot.getSnapshotContents().readFully());
						GoogleSavedGamesCloudStorage.logMap("Read data("+i+")", 
						        readData);
					}
					else success = false;
					
					break;
				}
				tmpSnapshots.set(i, readData);
			}

			// Releases the buffer's backing data once every slot has been matched.
			metadata.release();
			
			storage.view.queueEvent(new LoadSuccessTask(this, tmpSnapshots, success));
			
		} catch(Exception e) {
			e.printStackTrace();
			Logger.d("ZGoogleSavedGamesCloudStorage", "Exception occured: " + e.getMessage());
			storage.view.queueEvent(new LoadFailureTask(this));
		}
	}//run

}
