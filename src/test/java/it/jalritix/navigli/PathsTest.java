package it.jalritix.navigli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import it.jalritix.navigli.db.DBProvider;
import it.jalritix.navigli.entities.PathEntity;
import it.jalritix.navigli.entities.PoiEntity;
import it.jalritix.navigli.enums.Filter;
import it.jalritix.navigli.services.Preferences;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.NavigliIoUtils;
import it.jalritix.navigli.views.FiltersView;

import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The path list with its search, filters and pages, a path's page, votes and favourites. */
public class PathsTest extends AppTestCase {

	/**
	 * Kept as a field because the lambda given to waitFor assigns it, and a lambda cannot assign a
	 * local variable.
	 */
	private Intent started;

	/** Waits for the activity to start another, and builds that one. */
	private <T extends Activity> T startedBy(final Activity activity, Class<T> next) throws Exception {
		// Cleared first so the check below reads only an intent taken during this call.
		started = null;
		// getNextStartedActivity takes the intent off the shadow's queue, so each started activity
		// is returned once; the condition is tried until one appears.
		waitFor(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(next.getName(), started.getComponent().getClassName());
		// The new activity is built from the started intent, so the extras the first activity put
		// in reach it.
		return Robolectric.buildActivity(next, started).setup().visible().get();
	}

	/** The list that a side menu item of the home screen opens. */
	private PathListActivity openList(int menuItem) throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		home.findViewById(menuItem).performClick();
		return startedBy(home, PathListActivity.class);
	}

	/** Hands the WebView's client a native:// request, as the page sends it. */
	private static void send(Activity activity, String url) {
		// Overload for activities: finds the activity's WebView with web and hands the URL on.
		send(web(activity), url);
	}

	/** Runs action and returns the JSON of the next javascript: call the page is given. */
	private static JSONObject after(Activity activity, Runnable action) throws Exception {
		final WebView web = web(activity);
		// The URL loaded before the action is kept so the wait below ignores a javascript: call
		// that was already there.
		final String before = shadowOf(web).getLastLoadedUrl();
		action.run();
		waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:") && !shadowOf(web).getLastLoadedUrl().equals(before));
		String js = shadowOf(web).getLastLoadedUrl();
		// The payload is the text between the first two single quotes, so for
		// javascript:fn('X','normal',...) only X is Base64-decoded as UTF-8 and parsed as one JSON
		// object; anything else there throws.
		return new JSONObject(new String(Base64.getDecoder().decode(js.split("'")[1]), "UTF-8"));
	}

	/** The page's data, once it has said it is ready. */
	private static JSONObject ready(Activity activity) throws Exception {
		// pageReady is the request the page sends once loaded; its answer is the screen's first
		// data.
		return after(activity, () -> send(activity, "native://pageReady"));
	}

	/** The list's data after the text is typed in the search field and sent with the keyboard's search key. */
	private static JSONObject search(Activity list, String query) throws Exception {
		EditText text = (EditText) list.findViewById(R.id.search_text);
		// The field is made the activity's current focus, as a tap on it would, before the text
		// goes in.
		shadowOf(list).setCurrentFocus(text);
		text.setText(query);
		// The keyboard's search key is played by calling onEditorAction with IME_ACTION_SEARCH
		// inside after, so the answer read is the one this search brings.
		return after(list, () -> text.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
	}

	/**
	 * Joins the ids with single spaces in the order they came; for example, paths 201, 203 and 204
	 * give "201 203 204", and an empty list gives "". Titles with votes are printed so that a
	 * failing order can be read against the counts.
	 */
	private static String ids(JSONObject list) throws Exception {
		JSONArray paths = list.getJSONArray("pathList");
		String ids = "", shown = "";
		for (int i = 0; i < paths.length(); i++) {
			ids += (i > 0 ? " " : "") + paths.getJSONObject(i).getLong("id");
			shown += paths.getJSONObject(i).getString("title") + " (" + paths.getJSONObject(i).getInt("votes") + "); ";
		}
		System.out.println("populateList: " + shown);
		return ids;
	}

	/**
	 * Logs in with a test account and waits until isAnyoneLogged is true, so the login may finish
	 * after the call returns.
	 */
	private static void login() throws Exception {
		UserProfileService.getInstance().login(RuntimeEnvironment.getApplication(), "mario.rossi@example.com", "darsena14", null);
		waitFor(() -> UserProfileService.getInstance().isAnyoneLogged());
	}

	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/**
	 * NextPaths/2;1 brings 203 and 204 out of the five: the expected ids fit a page of 2 paths
	 * with pages counted from 0, so page 1 holds the third and fourth.
	 */
	@Test
	public void listShowsPathsAndNextPathsBringsTheNextPage() throws Exception {
		PathListActivity list = openList(R.id.side_menu_esplora);
		assertEquals("file:///android_asset/paths-template.html", shadowOf(web(list)).getLastLoadedUrl());
		assertEquals("201 202 203 204 205", ids(ready(list)));
		assertEquals("203 204", ids(after(list, () -> send(list, "native://NextPaths/2;1"))));
	}

	@Test
	public void searchKeyAsksForTheTextAndClearingListsAllAgain() throws Exception {
		PathListActivity list = openList(R.id.side_menu_esplora);
		ready(list);
		// The search narrows the list to 201 and 205; the header's clear button asks for the whole
		// list again.
		assertEquals("201 205", ids(search(list, "bici")));
		assertEquals("201 202 203 204 205", ids(after(list, () -> list.findViewById(R.id.search_header_clear_text).performClick())));
	}

	@Test
	public void filtersAskAgainAndFavouritesNeedALogin() throws Exception {
		PathListActivity list = openList(R.id.side_menu_esplora);
		ready(list);
		FiltersView filters = (FiltersView) list.findViewById(R.id.path_list_filter_menu);
		// Filters are views of the filter menu found by their tag; a click asks for the list again
		// under that filter.
		assertEquals("203 204", ids(after(list, () -> filters.findViewWithTag("NaviglioMartesana").performClick())));
		// Without a login the favourites filter is refused: a need-login dialog shows, the list
		// comes back unfiltered and the selected filter is back to None.
		assertEquals("201 202 203 204 205", ids(after(list, () -> filters.findViewWithTag("favourites").performClick())));
		assertEquals(list.getString(R.string.need_login_dialog_title), dialogTitle());
		assertEquals(Filter.None, filters.getCurrentSelectedFilter());
	}

	@Test
	public void myPathsFromTheSideMenuNeedALoginAndKeepTheirFilterWhenPagedOrSearched() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// When no one is logged in, this side menu item shows the need-login dialog instead of
		// starting the list.
		home.findViewById(R.id.side_menu_miei_percorsi).performClick();
		assertEquals(home.getString(R.string.need_login_dialog_title), dialogTitle());
		login();
		PathListActivity list = openList(R.id.side_menu_miei_percorsi);
		assertEquals("201 204", ids(ready(list)));
		// Paging keeps the filter: page 1 of size 1 over "201 204" is 204, where the unfiltered
		// list would give 202.
		assertEquals("204", ids(after(list, () -> send(list, "native://NextPaths/1;1"))));
		// Search keeps it too: the same text gives 201 and 205 unfiltered, but only 201 here.
		assertEquals("201", ids(search(list, "bici")));
	}

	@Test
	public void offlineTheCachedPathsArePagedAndFilteredHere() throws Exception {
		PathListActivity list = openList(R.id.side_menu_esplora);
		ready(list);
		// Waits until the local database holds all five path ids for the current language, so
		// answers after going offline can come from a full cache.
		waitFor(() -> DBProvider.getInstance(list).getPathIds(UserProfileService.getInstance().getLanguageString(), null).size() == 5);
		// From here on there is no active network.
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FiltersView filters = (FiltersView) list.findViewById(R.id.path_list_filter_menu);
		// Offline paging gives the same page as the online paging in the first test.
		assertEquals("203 204", ids(after(list, () -> send(list, "native://NextPaths/2;1"))));
		assertEquals("201 205", ids(after(list, () -> filters.findViewWithTag("in-bici").performClick())));
		// All five come back, so this filter replaces the previous one rather than adding to it.
		assertEquals("205 202 201 204 203", ids(after(list, () -> filters.findViewWithTag("mostVoted").performClick())));
		// The search keeps that order: 205 comes before 201 because it does in the mostVoted list.
		assertEquals("205 201", ids(search(list, "bici")));
	}

	/**
	 * The asserts show that a touch on the search field landing while a header click closes the
	 * Percorsi panel leaves it open, both before and after the close animation has begun.
	 */
	@Test
	public void searchFieldTouchedAgainWhileItsFiltersCloseKeepsThemOpen() throws Exception {
		PathListActivity list = openList(R.id.side_menu_esplora);
		ready(list);
		FiltersView filters = (FiltersView) list.findViewById(R.id.path_list_filter_menu);
		EditText text = (EditText) list.findViewById(R.id.search_text);
		// A lone ACTION_DOWN at (1,1), with down and event time 0, plays the start of a tap on the
		// field.
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// idleFor advances the main looper's clock by one second, running the work posted within
		// it before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// This click starts closing the panel that the first touch opened; the second touch comes
		// before any time passes.
		list.findViewById(R.id.search_header_filter).performClick();
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(filters.isOpened(FiltersView.FilterType.Percorsi));
		// again once the closing has drawn a frame and begun, as on a screen; it still closes after
		list.findViewById(R.id.search_header_filter).performClick();
		View root = list.getWindow().getDecorView();
		// Drawing the window into a bitmap of its size gives the close a frame; createBitmap
		// throws on a zero width or height, so the window must already be laid out.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// idle runs what is due without moving the clock, so the animation has begun but not ended
		// when the touch comes.
		shadowOf(Looper.getMainLooper()).idle();
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(filters.isOpened(FiltersView.FilterType.Percorsi));
		list.findViewById(R.id.search_header_filter).performClick();
		// With no touch after it, this click closes the panel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(filters.isOpened());
	}

	/**
	 * Collects the titles of the POIs clustered on the map, each followed by "; ", in overlay then
	 * item order; for example, two POIs give "A; B; ". Overlays other than GridMarkerClusterer are
	 * skipped, and each marker's related object must be a PoiEntity.
	 */
	private static String markers(Activity activity, int mapId) {
		String titles = "";
		for (Overlay overlay : ((MapView) activity.findViewById(mapId)).getOverlays())
			if (overlay instanceof GridMarkerClusterer)
				for (Marker marker : ((GridMarkerClusterer) overlay).getItems())
					titles += ((PoiEntity) marker.getRelatedObject()).getTitle() + "; ";
		System.out.println("map: " + titles);
		return titles;
	}

	@Test
	public void aPathsPageShowsItsPoisOnAMapThatOpensFullScreen() throws Exception {
		PathListActivity list = openList(R.id.side_menu_esplora);
		ready(list);
		// The request names the path id and the template; the path screen then loads that template
		// from the assets, as checked below.
		send(list, "native://Paths/202/path-template");
		PathActivity path = startedBy(list, PathActivity.class);
		assertEquals("file:///android_asset/path-template.html", shadowOf(web(path)).getLastLoadedUrl());
		assertEquals("A piedi lungo il Pavese", ready(path).getJSONObject("pathContent").getString("title"));
		assertEquals("Darsena di Porta Ticinese; Regata sul Naviglio Pavese; ", markers(path, R.id.path_activity_map));
		// The touch interceptor over the small map takes the click and starts the full map, which
		// shows the same POIs.
		path.findViewById(R.id.path_activity_map_touch_interceptor).performClick();
		FullMapActivity map = startedBy(path, FullMapActivity.class);
		assertEquals("Darsena di Porta Ticinese; Regata sul Naviglio Pavese; ", markers(map, R.id.full_map_activity_map));
	}

	/**
	 * Favourites are read from the JSON text: the greedy pattern replaces the whole text with the
	 * digits after the last "favourites": key, so {"favourites":2} gives 2. With no such key, the
	 * whole JSON stays in the string and the comparison fails.
	 */
	private static String counts(JSONObject path) throws Exception {
		PathEntity entity = new PathEntity(path);
		return entity.getVotes() + " votes, " + path.toString().replaceAll(".*\"favourites\":(\\d+).*", "$1") + " favourites";
	}

	private static String withVoted(JSONObject path) throws Exception {
		return counts(path) + ", voted " + path.toString().replaceAll(".*\"voted\":(\\d+).*", "$1");
	}

	private static String onServer(String pathId) throws Exception {
		// If the navigli.server property is unset, the address begins with "null" and has no
		// protocol, so new URL throws; otherwise the whole body is read as UTF-8 JSON for user 1.
		URL url = new URL(System.getProperty("navigli.server") + "/mobile/ws/Paths/" + pathId + "?userId=1");
		return counts(new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8")));
	}

	@Test
	public void votesAndFavouritesNeedALoginThenChangeTheCountsHereAndOnTheServer() throws Exception {
		PathListActivity list = openList(R.id.side_menu_esplora);
		ready(list);
		send(list, "native://Paths/201/path-template");
		PathActivity path = startedBy(list, PathActivity.class);
		// A vote before any login shows the need-login dialog and stores nothing, so the Votes
		// preference stays null.
		send(path, "native://vote/201/true");
		assertEquals(list.getString(R.string.need_login_dialog_title), dialogTitle());
		assertNull(Preferences.getCurrent().getString("Votes"));

		login();
		send(list, "native://Paths/201/path-template");
		PathActivity page = startedBy(list, PathActivity.class);
		String lang = UserProfileService.getInstance().getLanguageString();
		// the page's path is kept here once its images are fetched
		waitFor(() -> NavigliIoUtils.jsonExists("201", lang, "1") && NavigliIoUtils.getJsonStringFromFile("201", lang, "1").contains("file:"));
		// both taps come while the background tasks are held, as a busy phone holds them
		List<Runnable> held = new ArrayList<>();
		// While the executor is overridden, each AsyncTask's work is added to held instead of run,
		// so both taps are taken before either reaches the cache or the server.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		send(page, "native://vote/201/true");
		send(page, "native://favourite/201/true");
		// The default executor comes back before the held work runs, so tasks started by that work
		// run as usual.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		// Both changes reach the kept file: the counts that the false taps below bring back to 2
		// votes and 1 favourite are each one higher, and voted is 1.
		assertEquals("3 votes, 2 favourites, voted 1", withVoted(NavigliIoUtils.getJsonFromFile("201", lang, "1")));
		waitFor(() -> onServer("201").equals("3 votes, 2 favourites"));
		// "{}" is the Votes preference once no vote waits to be sent.
		assertEquals("{}", Preferences.getCurrent().getString("Votes"));
		send(list, "native://Paths/201/path-template");
		assertEquals("3 votes, 2 favourites, voted 1", withVoted(ready(startedBy(list, PathActivity.class))));
		// The earlier page takes both back; the wait needs the server and the kept file to agree.
		send(page, "native://vote/201/false");
		send(page, "native://favourite/201/false");
		// The file is checked to exist before counts reads it, since counts needs a JSON object.
		waitFor(() -> onServer("201").equals("2 votes, 1 favourites") && NavigliIoUtils.getJsonFromFile("201", lang, "1") != null
				&& counts(NavigliIoUtils.getJsonFromFile("201", lang, "1")).equals("2 votes, 1 favourites"));
	}

	@Test
	public void aVoteThatDoesNotReachTheServerGoesWithTheNextOne() throws Exception {
		login();
		PathListActivity list = openList(R.id.side_menu_esplora);
		ready(list);
		// The finally block removes the default proxy parameter from the returned HttpParams, so
		// later requests reach the server again even if the wait throws.
		HttpParams params = serverUnreachable();
		try {
			send(list, "native://vote/201/true");
			// The vote that could not be sent is kept in the Votes preference under its path id.
			waitFor(() -> Preferences.getCurrent().getString("Votes").contains("201"));
		} finally {
			params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
		// Once the server can be reached, this vote also sends the waiting one: 201 goes from 2 to
		// 3 votes and 203 from 0 to 1.
		send(list, "native://vote/203/true");
		waitFor(() -> onServer("201").equals("3 votes, 1 favourites") && onServer("203").equals("1 votes, 0 favourites"));
		send(list, "native://vote/201/false");
		send(list, "native://vote/203/false");
		waitFor(() -> onServer("201").equals("2 votes, 1 favourites") && onServer("203").equals("0 votes, 0 favourites"));
	}
}
