package com.zf.cloudstorage;

import java.util.List;
import java.util.Map;

import logging.Logger;
import v0.i_2;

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

			
			final i_2.b_2 snapshots = 
					m0.b_2.l.a(storage.client, false).d();

			a0.a_2 metadata = snapshots.q0();
			
			Logger.d("ZGoogleSavedGamesCloudStorage", "Shapshots metadata loaded, status = " + snapshots.y0()
					+", count = "+metadata.b()); 

			List<Map<String, Object>> tmpSnapshots = 
					GoogleSavedGamesCloudStorage.createSlotList();
			boolean success = true;
			for(int i=0;i<ZCloudStorage.SLOTS;++i) {
				Map<String, Object> readData = null;
				for(v0.d_2 metaSnapshot:(a0.a_2<v0.d_2>) metadata) {
					if(!metaSnapshot.n0().equals(""+i)) continue;

					
					final v0.a_2 snapshot = storage.openSnapshot(i, 0); 
					if(null!=snapshot) {
						readData = GoogleSavedGamesCloudStorage.deserialize(snapshot.o0().p0());
						GoogleSavedGamesCloudStorage.logMap("Read data("+i+")", 
						        readData);
					}
					else success = false;
					
					break;
				}
				tmpSnapshots.set(i, readData);
			}

			metadata.a();
			
			storage.view.queueEvent(new LoadSuccessTask(this, tmpSnapshots, success));
			
		} catch(Exception e) {
			e.printStackTrace();
			Logger.d("ZGoogleSavedGamesCloudStorage", "Exception occured: " + e.getMessage());
			storage.view.queueEvent(new LoadFailureTask(this));
		}
	}//run

}
