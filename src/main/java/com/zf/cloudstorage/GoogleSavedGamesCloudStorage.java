package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;
import android.os.ConditionVariable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zf.socialgamingnetwork.GameHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.Logger;
import v0.f_2;
import v0.i_2;

public class GoogleSavedGamesCloudStorage extends ZCloudStorage {
	private static final boolean DEBUG = false;

	final List<Map<String,Object>> snapshots = createSlotList();

	final GoogleApiClient client;
	
	public GoogleSavedGamesCloudStorage(GameHelper sgn, 
										GLSurfaceView view, 
										CloudStorageDelegate delegate) {
		super(view, delegate);
		client = sgn.getApiClient();
	}
	
	@Override
	public boolean isAvailable() {
		try {
			return client.n();
		} catch(Exception e) {
			Logger.logException("ZGoogleSavedGamesCloudStorage", "", e);
			return false;
		}
	}
	static List<Map<String,Object>> createSlotList() {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>(SLOTS);
		for(int i=0;i<SLOTS;++i) {
			list.add(null);
		}
		return Collections.synchronizedList(list);
	}

	@Override
	protected Map<String, Object> readFromSlot(int slot) {
		if(slot<0 || slot>=snapshots.size()) {
			return null;
		}
		return snapshots.get(slot);
	}

	@Override
	public void refresh(int slot) {
		Logger.d("ZGoogleSavedGamesCloudStorage", "refresh " + slot);
		exe.execute(new SnapshotLoader(this, slot));
	}

	@Override
	public void resetCloudData() {
		Logger.d("ZGoogleSavedGamesCloudStorage", "resetCloudData");
		for(int i=0;i<ZCloudStorage.SLOTS;++i) {
			snapshots.set(i, null);
		}
		super.resetCloudData();
	}

	private static byte[] serialize(Map<String, Object> map) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(map);
	        return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	static Map<String, Object> deserialize(byte[] byteArray) {
		if(0==byteArray.length) return null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);  
			ObjectInputStream ois = new ObjectInputStream(bais);  
			return (Map<String, Object>) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public v0.a_2 openSnapshot(int slot, int attempt) {
		Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, slot = "+slot+", attempt = "+attempt);
		
		if(attempt+1 > 10) {
			Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, maxAttemptsReached");
			return null;
		}
		i_2.c_2 result = 
			m0.b_2.l.c(client, ""+slot, true).d();
		v0.a_2 snapshot = result.y();

		if(result.y0().E0()) {
			Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, success");
			return snapshot;
		}

		if(result.y0().C0()==4004) {
			int attempts = 0;
			byte[] resolvedConflict = null;
			while(result.y0().C0()==4004) {
				++attempts;
				Logger.d("ZGoogleSavedGamesCloudStorage", "attempt " + attempts);
				
				v0.a_2 conflict = result.L();
				byte [] resolved;
				try {
					resolved = new ConflictResolver(delegate).resolve(slot,
							conflict.o0().p0(),
							snapshot.o0().p0());
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				if(null==resolvedConflict) {
					resolvedConflict = resolved;
				} else {
					resolvedConflict = new ConflictResolver(delegate).resolve(slot,
							resolved,
							resolvedConflict);
				}

				if(null==resolvedConflict) {
					Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, can't resolve conflict");
					return null;
				}
				
				Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, trying to resolve conflict...");
				// keep the more recently modified snapshot
				snapshot = snapshot.u().j0() > conflict.u().j0()?
						snapshot:conflict;
				
				result = m0.b_2.l.b(client,
						result.x0(), 
						snapshot).d();
				Logger.d("ZGoogleSavedGamesCloudStorage", "resolve result :" + result.y0());
				snapshot = result.y();

			}
			Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, conflicts are resolved with " + attempts + " attempts");
			if(null!=resolvedConflict) {
				Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, writing resolution back to cloud...");
				result.y().o0().U(resolvedConflict);
				m0.b_2.l.d(client, result.y(), f_2.a);
				
				return openSnapshot(slot, attempt+1);
			} else {
				Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, impossible branch");
				return result.y();
			}
			
		}
		
		if(result.y0().C0() == 4002) {
			Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, contents unavailable");
			return result.y();
		}
		
		Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, unexpectedStatus " + result.y0());
		
		return null;
	}
	
	@Override
	protected boolean writeToSlot(int slot, Map<String, Object> map) {

		Logger.d("ZGoogleSavedGamesCloudStorage", "writeToSlot "+slot);
		try {
	
			if(slot<0 || slot>=snapshots.size()) {
				Logger.log("ZGoogleSavedGamesCloudStorage", "Invalid slot : " + slot);
				return false;
			}
	
			v0.a_2 snapshot = openSnapshot(slot, 0);
			if(null==snapshot) {
				Logger.d("ZGoogleSavedGamesCloudStorage", "writeToSlot, can't open snapshot");
				return false;
			}
	
			logMap("Writing map to slot("+slot+"): ", map);
			byte[] content = serialize(map);
			snapshot.o0().U(content);
			m0.b_2.l.d(client, snapshot, f_2.a)
			.g(new y.f_2<i_2.a_2>() {
					@Override
					public void a(i_2.a_2 result) {
						Logger.d("ZGoogleSavedGamesCloudStorage",
								"Commit result: " + result.y0());
					}
				});
			snapshots.set(slot, map);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	static void logMap(String label, Map<String, Object> map) {
		if(!DEBUG) return;

		Logger.log("ZGoogleSavedGamesCloudStorage", label);
		if(null==map) return;

		Logger.log("ZGoogleSavedGamesCloudStorage", "map size = "+map.size());
		
		Set<String> keys = map.keySet();
		for(String key:keys) {
			Object val = map.get(key);
			if(null==val) continue;
			Logger.log("ZGoogleSavedGamesCloudStorage", key+" - "+val.toString());
		}
	}


	@Override
	public String getMetaData() {
		return "";
	}
	
	private static Iterator<Map.Entry<String, Object>> toEntryIterator(Map<String, Object> map) {
		return map!=null? map.entrySet().iterator(): null;
	}	
	
	private class ConflictResolver {
		private final CloudStorageDelegate conflictDelegate;
		public ConflictResolver(CloudStorageDelegate conflictDelegate) {
			this.conflictDelegate = conflictDelegate;
		}
		
		private byte[] result = null;
		private ConditionVariable ready = null;
		private byte[] resolveProgress(byte[] local, byte[] cloud) {
			Logger.d("ZGoogleSavedGames conflict resolver", "resolveProgress");
			
			Map<String, Object> localMap = deserialize(local);
			Map<String, Object> cloudMap = deserialize(cloud);

			logMap("LOCAL", localMap);
			logMap("CLOUD", cloudMap);
			
			Map<String, Object> resolved = 
					conflictDelegate.resolveConflict(toEntryIterator(localMap), 
													 toEntryIterator(cloudMap));
			if(resolved==null) {
				Logger.e("ZGoogleSavedGames conflict resolver", "Can't resolve state conflict.");
				resolved = cloudMap;
			} else {
				Logger.log("ZGoogleSavedGames conflict resolver", "Conflict resolved. ");
				
				logMap("Resolved map: ", resolved);
			}
			
			if(null != resolved &&
				!resolved.containsKey("CUTTHEROPE2")) {
				resolved.put("CUTTHEROPE2", "ZhYgv3XDPkFgIyco7QNG4Yy52X847OYF7zrT1AaMDvVV7VFzw735vwJOBwHAXpga");
			}

			return serialize(resolved);
		}
		// runs the resolution on the GL thread and waits for its result
		public byte[] resolve(final int slot, final byte[] local, final byte[] cloud) {
			if(ZCloudStorage.SLOT_PROGRESS != slot) {
				return local;
			}
			if(null==ready) {
				ready = new ConditionVariable();
			}
			ready.close();
			view.queueEvent(new Runnable() {
				@Override
				public void run() {
					result = resolveProgress(local, cloud);
					ready.open();
				}
			});
			ready.block();
			
			return result;
		}
	}
}
