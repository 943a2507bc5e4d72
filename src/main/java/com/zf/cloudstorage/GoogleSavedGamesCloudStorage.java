/*
 * Keeps each ZCloudStorage slot as a Google Play Games snapshot named by its slot number and
 * holding a Java-serialized map. refresh hands a SnapshotLoader to the executor, which opens the
 * existing snapshots and then replaces the in-memory cache on the GL thread; readFromSlot answers
 * only from that cache. writeToSlot, reached through backup on the executor, opens the snapshot,
 * writes the serialized map, commits and updates the cache. Opening blocks with await and merges
 * progress-slot conflicts through the delegate on the GL thread while the calling thread waits.
 */
package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;
import android.os.ConditionVariable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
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

public class GoogleSavedGamesCloudStorage extends ZCloudStorage {
	private static final boolean DEBUG = false;

	/**
	 * Last known map per slot index, null when empty or not yet loaded; synchronized because the
	 * executor, the GL thread and readers all touch it.
	 */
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
		// Any client exception is logged and reported as unavailable instead of propagating.
		try {
			return client.isConnected();
		} catch(Exception e) {
			Logger.logException("ZGoogleSavedGamesCloudStorage", "", e);
			return false;
		}
	}
	/**
	 * Filled with SLOTS nulls so set(i, ...) works for every slot index; capacity alone would
	 * leave the list empty and set would throw.
	 */
	static List<Map<String,Object>> createSlotList() {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>(SLOTS);
		for(int i=0;i<SLOTS;++i) {
			list.add(null);
		}
		return Collections.synchronizedList(list);
	}

	@Override
	protected Map<String, Object> readFromSlot(int slot) {
		// Out-of-range slots read as empty rather than throwing.
		if(slot<0 || slot>=snapshots.size()) {
			return null;
		}
		return snapshots.get(slot);
	}

	@Override
	public void refresh(int slot) {
		Logger.d("ZGoogleSavedGamesCloudStorage", "refresh " + slot);
		// Returns at once; the outcome arrives later through delegate.onRefreshed on the GL
		// thread.
		exe.execute(new SnapshotLoader(this, slot));
	}

	@Override
	public void resetCloudData() {
		Logger.d("ZGoogleSavedGamesCloudStorage", "resetCloudData");
		// The cache is cleared first; the superclass then queues empty backups for both slots,
		// which store marker-only maps.
		for(int i=0;i<ZCloudStorage.SLOTS;++i) {
			snapshots.set(i, null);
		}
		super.resetCloudData();
	}

	/**
	 * Any failure, such as a value that is not serializable, is printed and yields null.
	 */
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

	/**
	 * Empty content yields null, as does unreadable data or an object that is not a map.
	 */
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

	/**
	 * Blocks the caller on await and, for conflicts, on the GL thread through ConflictResolver, so
	 * it must not run on the GL thread; returns null on failure.
	 */
	public Snapshot openSnapshot(int slot, int attempt) {
		Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, slot = "+slot+", attempt = "+attempt);
		
		// Each reopen after writing a resolution passes attempt+1, so attempts 0 through 9 proceed
		// and attempt 10 returns null, at most ten opens.
		if(attempt+1 > 10) {
			Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, maxAttemptsReached");
			return null;
		}
		Snapshots.OpenSnapshotResult result = 
			Games.Snapshots.open(client, ""+slot, true).await();
		Snapshot snapshot = result.getSnapshot();

		if(result.getStatus().isSuccess()) {
			Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, success");
			return snapshot;
		}

		// Status 4004 is handled as a conflict: the result carries the opened snapshot, the
		// conflicting one and a conflict id.
		if(result.getStatus().getStatusCode()==4004) {
			int attempts = 0;
			byte[] resolvedConflict = null;
			// Resolving one conflict can yield another, so the loop repeats while the status stays
			// 4004, folding each round's merge into the accumulated one.
			while(result.getStatus().getStatusCode()==4004) {
				++attempts;
				Logger.d("ZGoogleSavedGamesCloudStorage", "attempt " + attempts);
				
				Snapshot conflict = result.getConflictingSnapshot();
				byte [] resolved;
				try {
					// The conflicting snapshot's bytes are passed as local and the opened one's as
					// cloud; for non-progress slots the resolver just returns the local bytes.
					resolved = new ConflictResolver(delegate).resolve(slot,
							conflict.getSnapshotContents().readFully(),
							snapshot.getSnapshotContents().readFully());
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				if(null==resolvedConflict) {
					resolvedConflict = resolved;
				} else {
					// Later rounds merge the new resolution, as local, with the accumulated one,
					// as cloud, so the final bytes reflect every round.
					resolvedConflict = new ConflictResolver(delegate).resolve(slot,
							resolved,
							resolvedConflict);
				}

				// A null resolution abandons the open and the caller sees failure.
				if(null==resolvedConflict) {
					Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, can't resolve conflict");
					return null;
				}
				
				Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, trying to resolve conflict...");
				// keep the more recently modified snapshot
				snapshot = snapshot.getMetadata().getLastModifiedTimestamp() > conflict.getMetadata().getLastModifiedTimestamp()?
						snapshot:conflict;
				
				// The service accepts the chosen snapshot; the merged bytes overwrite it after the
				// loop, and this new result drives the next loop check.
				result = Games.Snapshots.resolveConflict(client,
						result.getConflictId(), 
						snapshot).await();
				Logger.d("ZGoogleSavedGamesCloudStorage", "resolve result :" + result.getStatus());
				snapshot = result.getSnapshot();

			}
			Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, conflicts are resolved with " + attempts + " attempts");
			// Once the loop has run, resolvedConflict holds the merge, so it is written and
			// committed, then the slot is reopened for a fresh handle, counting towards the
			// ten-attempt limit.
			if(null!=resolvedConflict) {
				Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, writing resolution back to cloud...");
				result.getSnapshot().getSnapshotContents().writeBytes(resolvedConflict);
				Games.Snapshots.commitAndClose(client, result.getSnapshot(), SnapshotMetadataChange.EMPTY_CHANGE);
				
				return openSnapshot(slot, attempt+1);
			} else {
				Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, impossible branch");
				return result.getSnapshot();
			}
			
		}
		
		// Status 4002, logged as contents unavailable, still hands back the snapshot.
		if(result.getStatus().getStatusCode() == 4002) {
			Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, contents unavailable");
			return result.getSnapshot();
		}
		
		Logger.d("ZGoogleSavedGamesCloudStorage", "openSnapshot, unexpectedStatus " + result.getStatus());
		
		// Every other status yields null, which callers treat as failure.
		return null;
	}
	
	/**
	 * Returns false on a bad slot, a failed open or any exception.
	 */
	@Override
	protected boolean writeToSlot(int slot, Map<String, Object> map) {

		Logger.d("ZGoogleSavedGamesCloudStorage", "writeToSlot "+slot);
		try {
	
			if(slot<0 || slot>=snapshots.size()) {
				Logger.log("ZGoogleSavedGamesCloudStorage", "Invalid slot : " + slot);
				return false;
			}
	
			Snapshot snapshot = openSnapshot(slot, 0);
			if(null==snapshot) {
				Logger.d("ZGoogleSavedGamesCloudStorage", "writeToSlot, can't open snapshot");
				return false;
			}
	
			logMap("Writing map to slot("+slot+"): ", map);
			byte[] content = serialize(map);
			snapshot.getSnapshotContents().writeBytes(content);
			// The commit is not awaited and its callback only logs, so true comes back before the
			// service confirms the write.
			Games.Snapshots.commitAndClose(client, snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
			.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
					@Override
					public void onResult(Snapshots.CommitSnapshotResult result) {
						Logger.d("ZGoogleSavedGamesCloudStorage",
								"Commit result: " + result.getStatus());
					}
				});
			// The cache takes this same map, marker included, so restore sees the written data
			// without a refresh.
			snapshots.set(slot, map);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns at once while DEBUG is false; otherwise logs the non-null entries.
	 */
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


	/**
	 * An empty string here, where the base class returns null.
	 */
	@Override
	public String getMetaData() {
		return "";
	}
	
	/**
	 * Null maps become null iterators, which DefaultCloudStorageDelegate treats as empty.
	 */
	private static Iterator<Map.Entry<String, Object>> toEntryIterator(Map<String, Object> map) {
		return map!=null? map.entrySet().iterator(): null;
	}	
	
	/**
	 * Carries one merge from the calling thread to the GL thread where the delegate runs; result
	 * and ready are reused, so one instance handles one resolve at a time.
	 */
	private class ConflictResolver {
		private final CloudStorageDelegate conflictDelegate;
		public ConflictResolver(CloudStorageDelegate conflictDelegate) {
			this.conflictDelegate = conflictDelegate;
		}
		
		/**
		 * Written on the GL thread and read by the waiting thread once ready opens.
		 */
		private byte[] result = null;
		private ConditionVariable ready = null;
		/**
		 * Falls back to the cloud map when the delegate returns null, then makes sure the marker
		 * entry is present before serializing.
		 */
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
			
			// Without the marker restore would reject the merged data; a null map skips this and
			// serializes as a null object.
			if(null != resolved &&
				!resolved.containsKey("CUTTHEROPE2")) {
				resolved.put("CUTTHEROPE2", "ZhYgv3XDPkFgIyco7QNG4Yy52X847OYF7zrT1AaMDvVV7VFzw735vwJOBwHAXpga");
			}

			return serialize(resolved);
		}
		// runs the resolution on the GL thread and waits for its result
		public byte[] resolve(final int slot, final byte[] local, final byte[] cloud) {
			// Only the progress slot is merged; any other slot keeps the local bytes, which in
			// openSnapshot are the conflicting snapshot's.
			if(ZCloudStorage.SLOT_PROGRESS != slot) {
				return local;
			}
			if(null==ready) {
				ready = new ConditionVariable();
			}
			// Closing before queueing makes block wait for this call's event, not an earlier open.
			ready.close();
			view.queueEvent(new Runnable() {
				@Override
				public void run() {
					result = resolveProgress(local, cloud);
					ready.open();
				}
			});
			// Waits for the GL thread to run the event, so calling this on the GL thread itself
			// would never return.
			ready.block();
			
			return result;
		}
	}
}
