package it.jalritix.navigli;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.FutureTask;

import it.jalritix.navigli.db.DBProvider;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.bonuspack.clustering.GridMarkerClusterer;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map home, IndexActivity. */
public class IndexActivityTest extends AppTestCase {

	/** Opens the home with GPS on and, when lat is given, a fix there. */
	static IndexActivity home(Double lat, double lon) {
		// GPS is enabled before the activity is built, so the home starts with a provider to wait
		// on.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().visible().get();
		if (lat != null) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setTime(System.currentTimeMillis());
			// The location is simulated after setup, so it reaches the listener that the home
			// registered while starting.
			shadowOf(lm).simulateLocation(fix);
		}
		return home;
	}

	static JSONObject populated(WebView web, String function) throws Exception {
		return populated(web, function, null);
	}

	/** Waits for the page to be given function(...), other than the previous call, and returns its JSON argument. */
	static JSONObject populated(final WebView web, final String function, final String previous) throws Exception {
		// Comparing with the previous url stops a repeat of an earlier call from counting, so a
		// later populateList is awaited rather than the first one.
		waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:" + function) && !shadowOf(web).getLastLoadedUrl().equals(previous));
		String url = shadowOf(web).getLastLoadedUrl();
		// The argument is the text between the first two single quotes, e.g. javascript:f('X')
		// gives X, which is Base64 of UTF-8 JSON.
		String base64 = url.substring(url.indexOf('\'') + 1, url.indexOf('\'', url.indexOf('\'') + 1));
		// Flag 0 is Base64.DEFAULT.
		return new JSONObject(new String(Base64.decode(base64, 0), "UTF-8"));
	}

	static JSONObject ready(WebView web, String function) throws Exception {
		// Sends the page's readiness signal, then waits for the function call the app loads in
		// response.
		send(web, "native://pageReady");
		return populated(web, function);
	}

	/**
	 * Returns the first clusterer overlay, or null when there is none; tests compare the result by
	 * identity to see a new clusterer replace the old one.
	 */
	static GridMarkerClusterer markers(MapView map) {
		for (Overlay overlay : map.getOverlays())
			if (overlay instanceof GridMarkerClusterer)
				return (GridMarkerClusterer) overlay;
		return null;
	}

	/** Taps the marker where the map draws it, which opens its bubble. */
	static void tap(MapView map, Marker marker) {
		// toMapPixels gives world-pixel coordinates. Subtracting the world pixels of the view's
		// top-left corner turns them into the view-relative coordinates that a touch event
		// carries.
		Point p = map.getProjection().toMapPixels(marker.getPosition(), null);
		Point origin = map.getProjection().fromMapPixels(0, 0, null);
		// The assertion fails when the marker does not claim the tap, e.g. when the computed point
		// misses it.
		assertTrue(marker.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x - origin.x, p.y - origin.y, 0), map));
	}

	/** Waits for the queued background saves (and the ones they queue) to end. */
	static void settle() throws Exception {
		// Each pass queues an empty task on the serial executor, which runs tasks one after
		// another. Its end therefore means every task queued before it has ended. Three passes
		// also cover tasks queued by those tasks, up to two levels deep.
		for (int i = 0; i < 3; i++) {
			final FutureTask<Void> mark = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(mark);
			waitFor(() -> mark.isDone());
		}
	}

	static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means offline, with no active network; any other value gives a connected
		// network of that type, e.g. ConnectivityManager.TYPE_WIFI.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Joins the ids in list order with commas, e.g. entries 102 and 142 give "102,142"; optLong
	 * gives 0 for an entry without an id.
	 */
	static String ids(JSONArray list) {
		String ids = "";
		for (int i = 0; i < list.length(); i++)
			ids += (i > 0 ? "," : "") + list.optJSONObject(i).optLong("id");
		return ids;
	}

	@Test
	public void nearbyPoisFillTheListNearestFirstAndTheMapWhoseBubbleOpensThePoi() throws Exception {
		IndexActivity home = home(45.4512, 9.1745);
		JSONArray list = ready((WebView) home.findViewById(R.id.web_view), "populateList").getJSONArray("poiList");
		// The first list holds ten POIs, nearest first from the simulated position.
		assertEquals("102,142,132,111,131,101,141,112,121,122", ids(list));
		MapView map = (MapView) home.findViewById(R.id.index_activity_map);
		assertEquals(10, markers(map).getItems().size());
		// The marker at index 3 belongs to POI 111, as the page opened below confirms.
		Marker marker = markers(map).getItems().get(3);
		tap(map, marker);
		// The bubble's more-info button is inside the map's view tree once the tap has opened the
		// bubble.
		map.findViewById(R.id.bubble_moreinfo).performClick();
		PoiActivity poi = build(PoiActivity.class, started(home));
		assertEquals(111, ready((WebView) poi.findViewById(R.id.web_view), "populatePage").getJSONObject("poiContent").getLong("id"));
		// Draining the saves keeps them from running into the reset after this test.
		settle();
	}

	@Test
	public void withoutAFixTheDefaultPositionIsUsedAndTold() throws Exception {
		IndexActivity home = home(null, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		JSONArray list = ready((WebView) home.findViewById(R.id.web_view), "populateList").getJSONArray("poiList");
		// With no location the list is ordered from the default position, where 122 is nearest.
		assertEquals(122, list.getJSONObject(0).getLong("id"));
		assertEquals(home.getString(R.string.gps_no_position_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		settle();
	}

	@Test
	public void theSwitchShowsTheMapPageWithAllKnownPois() throws Exception {
		IndexActivity home = home(45.4512, 9.1745);
		ready((WebView) home.findViewById(R.id.web_view), "populateList");
		settle();
		final MapView map = (MapView) home.findViewById(R.id.index_activity_map);
		// The list page's clusterer is kept so that the map page's new one can be told apart by
		// identity.
		final GridMarkerClusterer listMarkers = markers(map);
		home.findViewById(R.id.index_header_switch_right).performClick();
		assertEquals(1, ((ViewPager) home.findViewById(R.id.index_activity_pager)).getCurrentItem());
		// The map page puts in its own clusterer, holding the same ten POIs.
		waitFor(() -> markers(map) != listMarkers && markers(map).getItems().size() == 10);
	}

	@Test
	public void morePoisComeAsTheNextPage() throws Exception {
		IndexActivity home = home(45.4512, 9.1745);
		WebView web = (WebView) home.findViewById(R.id.web_view);
		ready(web, "populateList");
		// The page asks for the next page of nearby POIs; the reply carries page_index 1.
		send(web, "native://NearPois/10;1");
		JSONObject page = populated(web, "populateList", shadowOf(web).getLastLoadedUrl());
		assertEquals(1, page.getInt("page_index"));
		assertEquals("143,123,103,133,113", ids(page.getJSONArray("poiList")));
		// The map accumulates both pages: ten markers from the first plus five from the second.
		assertEquals(15, markers((MapView) home.findViewById(R.id.index_activity_map)).getItems().size());
		settle();
	}

	@Test
	public void offlineTheListComesFromTheCacheByDistance() throws Exception {
		IndexActivity home = home(45.4512, 9.1745);
		WebView web = (WebView) home.findViewById(R.id.web_view);
		ready(web, "populateList");
		send(web, "native://NearPois/10;1");
		populated(web, "populateList", shadowOf(web).getLastLoadedUrl());
		settle();
		// Clearing the static state while the database stays on disk makes the next home start
		// like a new process that has only the cache.
		resetProcessState();
		setNetwork(-1);
		// A different position reorders the same cached POIs by their distance from it.
		JSONObject page = ready((WebView) home(45.405, 9.034).findViewById(R.id.web_view), "populateList");
		assertEquals(0, page.getInt("page_index"));
		assertEquals("113,122,131,143,142,132,102,111,123,141", ids(page.getJSONArray("poiList")));
	}

	@Test
	public void onWifiTheDailyRefreshAsksForWhatChangedSinceTheNewestCachedPoi() throws Exception {
		IndexActivity home = home(45.4512, 9.1745);
		ready((WebView) home.findViewById(R.id.web_view), "populateList");
		settle();
		// An older last-refresh date makes the next home due for its daily refresh; the key is the
		// language en followed by an empty user id.
		home.getSharedPreferences("lastUpdated_en_", 0).edit().putString("lastUpdated_en_", "2014-05-30").commit();
		// The daily refresh runs only on Wi-Fi, so the network is set to Wi-Fi here.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		ready((WebView) home(45.4512, 9.1745).findViewById(R.id.web_view), "populateList");
		// The refresh ends by storing today's date under the same key.
		waitFor(() -> Utils.getCurrentDateString().equals(home.getSharedPreferences("lastUpdated_en_", 0).getString("lastUpdated_en_", null)));
		settle();
		// only 143 changed after the newest cached POI (142, 2014-05-21)
		assertEquals("[101, 102, 111, 112, 121, 122, 131, 132, 141, 142, 143]", DBProvider.getInstance(home).getPoiIds("en", null).toString());
		// a user who logs in later the same day gets their own refresh
		UserProfileService.getInstance().login(home, "mario.rossi@example.com", "darsena14", null);
		// login runs in the background, so the test waits until a user is logged.
		waitFor(() -> UserProfileService.getInstance().isAnyoneLogged());
		ready((WebView) home(45.4512, 9.1745).findViewById(R.id.web_view), "populateList");
		// A logged user's refresh date is kept under a key with its id, 1, apart from the
		// anonymous date.
		waitFor(() -> Utils.getCurrentDateString().equals(home.getSharedPreferences("lastUpdated_en_1", 0).getString("lastUpdated_en_1", null)));
		settle();
	}

	@Test
	public void locationTurnedOffGivesTheDefaultPositionAndIsToldOnce() throws Exception {
		IndexActivity home = home(null, 0);
		// the user turns location off while the home waits for a fix
		LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// Turning off both the passive and the GPS provider leaves the home with no provider.
		shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(122, ready((WebView) home.findViewById(R.id.web_view), "populateList").getJSONArray("poiList").getJSONObject(0).getLong("id"));
		settle();
		UserProfileService.getInstance().login(home, "mario.rossi@example.com", "darsena14", null);
		waitFor(() -> UserProfileService.getInstance().isAnyoneLogged());
		// then opens the home, logged in, with location still off
		Robolectric.buildActivity(IndexActivity.class).setup().visible();
		// Dialogs from both homes are counted, so a single no-provider alert means the second home
		// does not repeat it.
		int told = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && home.getString(R.string.gps_no_provider_title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				told++;
		assertEquals(1, told);
	}

	@Test
	public void aTapOnAPoiOfTheListOpensItsPage() throws Exception {
		IndexActivity home = home(45.4512, 9.1745);
		WebView web = (WebView) home.findViewById(R.id.web_view);
		// The url names POI 102, and the home starts PoiActivity for it.
		send(web, "native://Pois/102/poi-template");
		PoiActivity poi = build(PoiActivity.class, started(home));
		JSONObject page = ready((WebView) poi.findViewById(R.id.web_view), "populatePage");
		assertEquals("Vicolo dei Lavandai", page.getJSONObject("poiContent").getString("title"));
		settle();
	}

	@Test
	public void withoutExternalStorageTheAlertClosesTheHome() {
		// Any state other than mounted makes the app treat external storage as missing.
		ShadowEnvironment.setExternalStorageState("removed");
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().visible().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.no_external_storage_message_title), shadowOf(alert).getTitle());
		// Dismissing the alert, once the looper runs its listener, is what finishes the home.
		alert.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}
}
