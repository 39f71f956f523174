/*
 * Checks how the response classes parse JSON replies from the server and from the places search. q
 * turns single quotes into double ones so the JSON can be written inside Java strings without
 * escapes. The tests cover the status check, which ignores case and gives a separate result for
 * each reply class, a login that fills its user and places only when OK, camera lists with their
 * revoke flag and type, news lists, maps and bodies, and places missing coordinates.
 */
package calrorel.spt.fm995.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calrorel.spt.fm995.model.TrafficCamera;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

	/**
	 * Every single quote becomes a double quote, so the test JSON cannot hold an apostrophe.
	 */
	private static String q(String json) {
		return json.replace('\'', '"');
	}

	@Test(expected = JSONException.class)
	public void statusIsOkInAnyCaseAndTheMessageIsRequired() throws Exception {
		// OK, ok, Ok and ok all count as success; any other status word is failure.
		StatusResponse ok = new StatusResponse(q("{'status':'OK','message':'done'}"));
		assertTrue(ok.isOK());
		assertEquals("done", ok.getMessage());
		assertFalse(new StatusResponse(q("{'status':'fail','message':'no'}")).isOK());
		assertTrue(new RequestLISResponse(q("{'status':'Ok'}")).isOK());
		assertFalse(new RequestLISResponse(q("{'status':'refused'}")).isOK());
		// A StatusResponse with no message throws JSONException, which the test's expected
		// exception requires; the lines before it must pass for that point to be reached.
		new StatusResponse(q("{'status':'ok'}"));
	}

	@Test
	public void loginFillsTheUserAndSlotsOnlyWhenOk() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LoginResponse login = new LoginResponse(context, q("{'status':'ok','message':'m','user':{'id':'3','mobile':'081',"
				+ "'trs_number':'99500003'},'poi':[{'name':'บ้าน','lat':13.7,'lng':100.5},{}]}"));
		assertTrue(login.isOK());
		assertEquals("081", login.getUser().getUserMobile());
		// A user with no image field reads as an empty string, not null.
		assertEquals("", login.getUser().getUserImage());
		assertEquals("บ้าน", login.getLocationList().get(0).getLocationName());
		assertNull(login.getLocationList().get(0).getGeocoder());
		assertEquals(context.getString(R.string.fm_profile_default_location_name), login.getLocationList().get(1).getLocationName());
		// A null poi gives an empty place list, while a failed login gives null for both the user
		// and the list.
		assertTrue(new LoginResponse(context, q("{'status':'ok','message':'m','user':{},'poi':null}")).getLocationList().isEmpty());

		LoginResponse refused = new LoginResponse(context, q("{'status':'fail','message':'wrong'}"));
		assertFalse(refused.isOK());
		assertNull(refused.getUser());
		assertNull(refused.getLocationList());
		// A registered user with no trs_number field has a null TRS number, unlike the image
		// field, which falls back to an empty string.
		assertNull(new RegisterResponse(q("{'status':'ok','message':'m','user':{'id':'1'}}")).getUser().getUserTRSNumber());
	}

	@Test
	public void camerasRevokeOnlyOnOneAndARefreshJpgMakesAGifCameraStreaming() throws Exception {
		String camera = "{'id':4,'camid':'c','name':'n','latitude':13.7,'longitude':100.5,'thumbnail':'t','image':'i',"
				+ "'source':'s','type':'gif'";
		TrafficCameraResponse response = new TrafficCameraResponse(q("{'status':'ok','alive_num':1,'alive':['c_4'],"
				+ "'cctv_revoke':2,'cctv_revoke_key':'k','cctv_data':[" + camera + "}," + camera + ",'refreshjpg':'r'}]}"));
		// A cctv_revoke of 2 does not ask for a revoke; the value 1 below does.
		assertFalse(response.isResponseRequestRevoke());
		assertEquals("k", response.getResponseRovokeKey());
		assertEquals(TrafficCamera.TrafficCameraType.kTrafficCameraTypeGif, response.getResponseCameras().get(0).getCameraType());
		assertEquals(TrafficCamera.TrafficCameraType.kTrafficCameraTypeStreaming, response.getResponseCameras().get(1).getCameraType());
		// The reference id c_4 has the same form as the entry in the alive list.
		assertEquals("c_4", response.getResponseCameras().get(0).getCameraReferenceId());

		response = new TrafficCameraResponse(q("{'status':'ok','alive_num':0,'alive':[],'cctv_revoke':1,'cctv_revoke_key':'k2','cctv_data':null}"));
		assertTrue(response.isResponseRequestRevoke());
		assertTrue(response.getResponseCameras().isEmpty());
		response = new TrafficCameraResponse(q("{'status':'fail'}"));
		assertFalse(response.isOK());
		assertNull(response.getResponseCameras());
	}

	@Test
	public void newsListsMapsAndBodies() throws Exception {
		// With both newslist and newsmap present, the news comes from newslist: one item, not two.
		NewsResponse list = new NewsResponse(q("{'newslist':[{'id':'1','location':{'lat':13.7,'lng':100.5,'distance':2.5}}],"
				+ "'end_of_query':true,'newsmap':[{'id':'2'},{'id':'3'}]}"));
		assertTrue(list.getIsEndofQuery());
		assertEquals(1, list.getResponseNews().size());
		assertEquals(2.5f, list.getResponseNews().get(0).getDistance(), 0);
		NewsResponse map = new NewsResponse(q("{'newsmap':[{'id':'2'},{'id':'3'}]}"));
		assertEquals(2, map.getResponseNews().size());
		// A reply without end_of_query reads as false, and even an empty object counts as OK for a
		// news list.
		assertFalse(map.getIsEndofQuery());
		assertTrue(new NewsResponse("{}").isOK());
		// A null newsmapdetail makes the body reply not OK; a present one gives a single news
		// item.
		assertFalse(new NewsBodyResponse(q("{'newsmapdetail':null}")).isOK());
		assertEquals("t", new NewsBodyResponse(q("{'newsmapdetail':{'id':'2','text':'t'}}")).getResponseNews().get(0).getText());
	}

	@Test
	public void placesWithoutCoordinatesAreDroppedAndOnlyOkCounts() throws Exception {
		// The second result has no geometry, so it is dropped and only the first place remains.
		GoogleAPISearchPlacesResponse places = new GoogleAPISearchPlacesResponse(q("{'status':'OK','results':["
				+ "{'formatted_address':'a','geometry':{'location':{'lat':13.7,'lng':100.5}}},{'formatted_address':'b'}]}"));
		assertTrue(places.isOK());
		assertEquals(1, places.getLocation().size());
		assertEquals("a", places.getLocation().get(0).getLocationName());
		// Only OK counts as success for the places search; ZERO_RESULTS does not, even with a
		// valid empty list.
		assertFalse(new GoogleAPISearchPlacesResponse(q("{'status':'ZERO_RESULTS','results':[]}")).isOK());
	}
}
