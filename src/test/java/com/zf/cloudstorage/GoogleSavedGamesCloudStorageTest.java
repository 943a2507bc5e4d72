/*
 * Robolectric tests for GoogleSavedGamesCloudStorage over the PlayGamesService test double, which
 * is reset before each test. setUp builds an activity, a GLSurfaceView with an empty renderer, a
 * ZGooglePlayServices helper, and the storage with a Recorder delegate; signIn drives the helper's
 * resolve flow to a connected client. Each slot lives in a snapshot named by its number, holding a
 * serialized map, and the storage adds a marker entry that marked detects as any key outside DATA.
 * Refresh callbacks and conflict resolutions record the thread they ran on, so tests can check
 * they reach the GL thread.
 */
package com.zf.cloudstorage;

import static org.junit.Assert.*;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayGamesService;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.zf.socialgamingnetwork.GameHelper;
import com.zf.socialgamingnetwork.ZGooglePlayServices;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSavedGamesCloudStorageTest {
	/**
	 * Blocking queue so refresh can wait for a callback delivered on another thread.
	 */
	final LinkedBlockingQueue<String> refreshed = new LinkedBlockingQueue<String>();
	final List<String> calls = new ArrayList<String>();
	Activity activity;
	GLSurfaceView view;
	GameHelper helper;
	GoogleSavedGamesCloudStorage storage;

	// the engine's resolution: the cloud side (as the default delegate), without the marker
	class Recorder extends DefaultCloudStorageDelegate {
		@Override
		public void onRefreshed(int slot, boolean success) {
			// Records "slot success thread", e.g. "1 true gl".
			refreshed.add(slot + " " + success + " " + gl());
		}

		@Override
		public Map<String, Object> resolveConflict(Iterator<Map.Entry<String, Object>> local,
				Iterator<Map.Entry<String, Object>> cloud) {
			Map<String, Object> l = copy(local), c = copy(cloud);
			// Logs local then cloud "level" values, e.g. "1>3 gl".
			calls.add(l.get("level") + ">" + c.get("level") + " " + gl());
			Map<String, Object> map = super.resolveConflict(l.entrySet().iterator(), c.entrySet().iterator());
			// Strips the marker and any other key outside DATA from the default resolution.
			map.keySet().retainAll(DATA);
			return map;
		}
	}

	// the game's data keys here; the storage's marker is any other entry
	static final List<String> DATA = Arrays.asList("level", "coins");

	static boolean marked(Map<String, Object> map) {
		// E.g. {level=7} is not marked, while {level=7} plus the storage's marker is; an empty map
		// is not marked.
		return !DATA.containsAll(map.keySet());
	}

	static String gl() {
		// GLSurfaceView's render thread has a name starting with "GLThread".
		return Thread.currentThread().getName().startsWith("GLThread") ? "gl" : "other";
	}

	static Map<String, Object> copy(Iterator<Map.Entry<String, Object>> it) {
		Map<String, Object> map = new TreeMap<String, Object>();
		// A null iterator gives an empty map.
		while (it != null && it.hasNext()) {
			Map.Entry<String, Object> e = it.next();
			map.put(e.getKey(), e.getValue());
		}
		return map;
	}

	static Map<String, Object> map(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	static byte[] bytes(Map<String, Object> map) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Java serialization, letting tests write snapshot contents directly without the storage's
		// marker.
		new ObjectOutputStream(out).writeObject(map);
		return out.toByteArray();
	}

	static Map<String, Object> stored(String name) {
		// Opens by name without creating it, so a slot never written gives null there.
		return GoogleSavedGamesCloudStorage.deserialize(PlayGamesService.openSnapshot(name, false).contents);
	}

	@Before
	public void setUp() {
		PlayGamesService.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new GLSurfaceView(activity);
		view.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
			public void onSurfaceChanged(GL10 gl, int w, int h) {}
			public void onDrawFrame(GL10 gl) {}
		});
		helper = new ZGooglePlayServices(activity, 1, view).getServicesHelper();
		storage = new GoogleSavedGamesCloudStorage(helper, view, new Recorder());
	}

	void signIn() {
		helper.beginUserInitiatedSignIn();
		// RESULT_OK completes the helper's resolve flow and connects the client.
		helper.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_OK, null);
	}

	String refresh(int slot) throws InterruptedException {
		storage.refresh(slot);
		// Waits up to 10 seconds; null means no refresh callback arrived.
		return refreshed.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void backupWritesMarkedSlotAndRestoreGivesItBack() throws Exception {
		signIn();
		storage.backup(map("level", 7), ZCloudStorage.SLOT_PROGRESS);
		storage.backup(map("level", 8), 5);
		storage.flush();
		// SLOT_PROGRESS is stored in snapshot "0", with the marker added.
		assertTrue(marked(stored("0")));
		assertEquals(map("level", 7), copy(storage.restore(0)));
		// Slot 5 is not written at all and restores as null.
		assertNull(PlayGamesService.openSnapshot("5", false));
		assertNull(storage.restore(5));

		Snapshot unmarked = storage.openSnapshot(1, 0);
		// Written directly, so the contents lack the marker.
		unmarked.getSnapshotContents().writeBytes(bytes(map("coins", 3)));
		Games.Snapshots.commitAndClose(storage.client, unmarked, SnapshotMetadataChange.EMPTY_CHANGE);
		assertEquals("1 true gl", refresh(1));
		// The refresh itself succeeds, yet unmarked data is not restored.
		assertNull(storage.restore(1));
	}

	@Test
	public void refreshLoadsEverySlotAndReportsOnGlThread() throws Exception {
		signIn();
		storage.backup(map("level", 2), 0);
		storage.backup(map("coins", 9), 1);
		storage.flush();
		// A second storage on the same helper plays another device overwriting slot 1 in the
		// cloud.
		GoogleSavedGamesCloudStorage device = new GoogleSavedGamesCloudStorage(helper, view, new Recorder());
		device.backup(map("coins", 1), 1);
		device.flush();
		// Refresh of one slot still pulls slot 1's new value into the first storage.
		assertEquals("1 true gl", refresh(1));
		assertEquals(map("level", 2), copy(storage.restore(0)));
		assertEquals(map("coins", 1), copy(storage.restore(1)));

		helper.getApiClient().disconnect();
		// Disconnected, the refresh fails but still reports on the GL thread, and cached slot 1
		// data remains.
		assertEquals("0 false gl", refresh(0));
		assertEquals(map("coins", 1), copy(storage.restore(1)));
	}

	@Test
	public void conflictOnProgressIsResolvedByDelegateAndWrittenBack() throws Exception {
		signIn();
		storage.backup(map("level", 1), 0);
		storage.backup(map("coins", 1), 1);
		storage.flush();
		// Opened and left unclosed, these hold stale copies: b has level 1, purchases has coins 1;
		// committing them later creates conflicts.
		Snapshot b = storage.openSnapshot(0, 0), purchases = storage.openSnapshot(1, 0);
		storage.backup(map("level", 2), 0);
		storage.flush();
		// c holds level 2, while the cloud then moves on to level 3.
		Snapshot c = storage.openSnapshot(0, 0);
		storage.backup(map("level", 3), 0);
		storage.backup(map("coins", 2), 1);
		storage.flush();
		Games.Snapshots.commitAndClose(storage.client, b, SnapshotMetadataChange.EMPTY_CHANGE);
		Games.Snapshots.commitAndClose(storage.client, c, SnapshotMetadataChange.EMPTY_CHANGE);
		Games.Snapshots.commitAndClose(storage.client, purchases, SnapshotMetadataChange.EMPTY_CHANGE);
		assertNotNull(PlayGamesService.getConflictId("0"));

		assertEquals("0 true gl", refresh(0));
		// cloud 3 vs device b; then the newer (b) is the cloud side against device c
		assertEquals("[1>3 gl, 2>1 gl, 1>3 gl]", calls.toString());
		// The resolved level 3 is written back with the marker and the conflict is cleared.
		assertEquals(map("level", 3), copy(storage.restore(0)));
		assertTrue(marked(stored("0")));
		assertNull(PlayGamesService.getConflictId("0"));
		// The stale purchases commit leaves coins 1 in slot 1 with no pending conflict.
		assertEquals(map("coins", 1), copy(storage.restore(1)));
		assertNull(PlayGamesService.getConflictId("1"));
	}

	@Test
	public void conflictWithoutEngineResolutionTakesCloud() throws Exception {
		signIn();
		// With the native delegate, the stale level 1 commit loses to cloud level 2.
		storage.setDelegate(new ZNativeCloudStorageDelegate());
		storage.backup(map("level", 1), 0);
		storage.flush();
		Snapshot stale = storage.openSnapshot(0, 0);
		storage.backup(map("level", 2), 0);
		storage.flush();
		Games.Snapshots.commitAndClose(storage.client, stale, SnapshotMetadataChange.EMPTY_CHANGE);
		Map<String, Object> opened = GoogleSavedGamesCloudStorage.deserialize(storage.openSnapshot(0, 0).getSnapshotContents().readFully());
		assertEquals(2, opened.get("level"));
		assertTrue(marked(opened));
	}

	@Test
	public void conflictWithEmptyCloudSideTakesItWithDefaultDelegate() throws Exception {
		signIn();
		storage.setDelegate(null);
		// Two open copies: emptied is committed empty first, then stale with level 4 conflicts
		// against it.
		Snapshot emptied = storage.openSnapshot(0, 0), stale = storage.openSnapshot(0, 0);
		Games.Snapshots.commitAndClose(storage.client, emptied, SnapshotMetadataChange.EMPTY_CHANGE);
		stale.getSnapshotContents().writeBytes(bytes(map("level", 4)));
		Games.Snapshots.commitAndClose(storage.client, stale, SnapshotMetadataChange.EMPTY_CHANGE);
		// Opened on a separate thread with a 10 second limit.
		Snapshot opened = Executors.newSingleThreadExecutor().submit(() -> storage.openSnapshot(0, 0)).get(10, TimeUnit.SECONDS);
		Map<String, Object> cloud = GoogleSavedGamesCloudStorage.deserialize(opened.getSnapshotContents().readFully());
		assertTrue(marked(cloud));
		// The empty cloud side wins under the default delegate: only the marker entry remains.
		assertEquals(1, cloud.size());
	}

	@Test
	public void resetCloudDataLeavesNoOldValue() throws Exception {
		signIn();
		Map<String, Object> progress = map("level", 7);
		progress.put("coins", 120);
		storage.backup(progress, ZCloudStorage.SLOT_PROGRESS);
		storage.backup(map("sku", "no_ads"), ZCloudStorage.SLOT_PURCHASES);
		storage.flush();
		// the backups the reset queues run at once, before it returns
		storage.exe = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		};
		storage.resetCloudData();
		for (int slot = 0; slot < ZCloudStorage.SLOTS; slot++) {
			Map<String, Object> cloud = stored("" + slot);
			assertTrue(marked(cloud));
			assertEquals(1, cloud.size());
			// Every slot then holds only the marker and restores as an empty iterator, not null.
			assertFalse(storage.restore(slot).hasNext());
		}
	}

	@Test
	public void availableOnlyWhenSignedIn() throws Exception {
		assertFalse(storage.isAvailable());
		storage.backup(map("level", 5), 0);
		storage.flush();
		// Before sign-in the backup is dropped, not deferred.
		assertNull(PlayGamesService.openSnapshot("0", false));
		signIn();
		assertTrue(storage.isAvailable());
	}

	@Test
	public void flushWaitsForPendingBackups() throws Exception {
		signIn();
		// Occupies the storage's executor for 300 ms so the backups queue behind it and flush must
		// wait for them.
		storage.exe.execute(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		});
		storage.backup(map("level", 6), 0);
		storage.backup(map("coins", 6), 1);
		storage.flush();
		assertEquals(6, stored("0").get("level"));
		assertEquals(6, stored("1").get("coins"));
	}
}
