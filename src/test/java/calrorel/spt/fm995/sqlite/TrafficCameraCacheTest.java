/*
 * Checks the SQLite camera cache end to end under Robolectric: three cameras built from JSON are
 * stored, then looked up by reference ids, then the table is emptied. A lookup id is a camid, an
 * underscore and the numeric id, matched in any case. Each matching camera comes back once,
 * ordered by id.
 */
package calrorel.spt.fm995.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calrorel.spt.fm995.model.TrafficCamera;

@RunWith(RobolectricTestRunner.class)
public class TrafficCameraCacheTest {

	private static TrafficCamera camera(int id, String camid, String extra) throws Exception {
		// The JSON is written with single quotes, which are then swapped for double quotes. The
		// extra text goes inside the object, so it must be empty or start with a comma.
		return new TrafficCamera(new JSONObject(("{'id':" + id + ",'camid':'" + camid + "','name':'แยก " + id
				+ "','latitude':13.7,'longitude':100.5,'thumbnail':'t','image':'i','source':'s','type':'gif'" + extra + "}")
				.replace('\'', '"')));
	}

	@Test
	public void activeCamerasMatchIdsInAnyCaseOnceEachInIdOrderAndCleanEmptiesTheCache() throws Exception {
		TrafficCameraDataSource cache = new TrafficCameraDataSource(RuntimeEnvironment.getApplication());
		cache.open();
		// The cameras are inserted as 3, 1, 2, so the id order of the result must come from the
		// lookup and not from the insertion order.
		cache.insert(Arrays.asList(camera(3, "ASK", ",'refreshjpg':'http://x/s.jpg'"), camera(1, "VM", ""), camera(2, "RPS", "")));

		// ask_3 matches ASK_3 and VM_1 matches camera 1, while vm_1 repeats VM_1 and gone_9
		// matches nothing, so exactly two cameras come back.
		List<TrafficCamera> active = cache.getActiveTrafficCameras(Arrays.asList("ask_3", "VM_1", "vm_1", "gone_9"));
		assertEquals(2, active.size());
		assertEquals("VM_1", active.get(0).getCameraReferenceId());
		// Camera 3, the only one given a refreshjpg, must read back as streaming, with its URL and
		// its name intact.
		assertEquals(TrafficCamera.TrafficCameraType.kTrafficCameraTypeStreaming, active.get(1).getCameraType());
		assertEquals("http://x/s.jpg", active.get(1).getRefreshjpg());
		assertEquals("แยก 3", active.get(1).getCameraLocation().getLocationName());
		// A null id list gives an empty list and does not throw.
		assertTrue(cache.getActiveTrafficCameras(null).isEmpty());

		cache.clean();
		assertTrue(cache.getTrafficCameras().isEmpty());
		cache.close();
	}
}
