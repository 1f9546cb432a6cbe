package it.jalritix.navigli;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import it.jalritix.navigli.utils.SharingDialogFragment;
import it.jalritix.navigli.views.ISideMenu;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

	/** The home, with the day's status sync taken as done so that it stays out of the way. */
	private static MainActivity home() {
		// Stored before the build, so the mark is already there when setup() takes the activity
		// through its lifecycle.
		NavigliApplication.updateLastUpdated(RuntimeEnvironment.getApplication());
		// visible() attaches the window so views get real sizes; frame() and tap() read getWidth()
		// and getHeight(), and Bitmap.createBitmap rejects a zero size.
		return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
	}

	/** The WebView of the pager's page at index, once its fragment is built. */
	private static WebView page(Activity tab, int index) throws Exception {
		// Pager pages are built after the pager itself, so the lookup is polled. findViewWithTag
		// compares with equals, and the int is boxed to an Integer, so the page's tag must be that
		// Integer.
		waitFor(() -> tab.findViewById(R.id.pager).findViewWithTag(index) != null);
		return (WebView) tab.findViewById(R.id.pager).findViewWithTag(index);
	}

	/** Waits for the page to be loaded again, then returns what it is given once ready. */
	private static String reloaded(WebView web) throws Exception {
		// Waiting for a file: URL keeps pageReady from being sent before the new load has replaced
		// the one already shown.
		waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("file:"));
		return send(web, "native://pageReady");
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.title)).getText().toString();
	}

	/** A frame goes by: the clock moves on and the window is drawn, which runs slides and refreshes maps. */
	private static void frame(Activity activity) {
		// The paused main looper only runs delayed messages once its clock moves, so each frame
		// gives 20 ms of time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		View root = activity.getWindow().getDecorView();
		// Drawing into a real bitmap makes the views run their draw code, which a Robolectric
		// window does not do by itself.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Taps the map where point is shown. */
	private static void tap(Activity activity, MapView map, GeoPoint point) {
		frame(activity);
		// The projection's pixels are not view coordinates; the offset adds half the map's size
		// and removes its scroll. For example, on an unscrolled 480×800 map a point projected to
		// (-10, 30) is tapped at (230, 430).
		Point p = map.getProjection().toPixels(point, null);
		p.offset(map.getWidth() / 2 - map.getScrollX(), map.getHeight() / 2 - map.getScrollY());
		// Down at 0 ms and up at 10 ms make a short press, not a long one.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// Half a second lets the touch handling settle the single tap and show its bubble before
		// the caller reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The page of POI id, opened by the link of its group's page. */
	private static TabActivity poiPage(MainActivity main, int groupButton, String id) throws Exception {
		main.findViewById(groupButton).performClick();
		TabActivity group = next(main, TabActivity.class);
		// Sending the POI link to the group's first page stands in for the user tapping it.
		send(page(group, 0), "native://Pois/" + id);
		return next(group, TabActivity.class);
	}

	@Test
	public void homeShowsTheCarouselAndTogglesTheSideMenu() {
		MainActivity activity = home();
		// The carousel's first child shows the first home picture.
		ImageView picture = (ImageView) ((ViewGroup) activity.findViewById(R.id.viewflow)).getChildAt(0);
		assertEquals(R.drawable.hp_nav1, shadowOf(picture.getDrawable()).getCreatedFromResId());
		ISideMenu menu = (ISideMenu) activity.findViewById(R.id.side_menu);
		assertFalse(menu.isOpen());
		activity.findViewById(R.id.menu_toggle).performClick();
		// Thirty frames give 600 ms of clock time and drawing, so the slide can finish before the
		// state is checked.
		for (int i = 0; i < 30; i++)
			frame(activity);
		assertTrue(menu.isOpen());
		activity.findViewById(R.id.menu_toggle).performClick();
		for (int i = 0; i < 30; i++)
			frame(activity);
		assertFalse(menu.isOpen());
		assertEquals(activity.getString(R.string.main_title), activity.getTitle().toString());
	}

	@Test
	public void groupShowsItsPageAndMapWhosePinOpensThePoiAmongItsSiblings() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.navigare).performClick();
		TabActivity group = next(main, TabActivity.class);
		assertEquals(main.getString(R.string.navigare), title(group));
		// The reply is JSON inside a JavaScript string literal, so its quotes come
		// backslash-escaped.
		assertTrue(send(page(group, 0), "native://pageReady").startsWith("javascript:populatePage('{\\\"poiContent\\\":{\\\"id\\\":-20,"));
		MapView map = (MapView) group.findViewById(R.id.mapview);
		tap(group, map, new GeoPoint(45.405, 9.034));
		assertEquals("Porto di Gaggiano", ((TextView) map.findViewById(R.id.bubble_title)).getText().toString());
		map.findViewById(R.id.bubble_moreinfo).performClick();
		TabActivity poi = next(group, TabActivity.class);
		assertEquals("Porto di Gaggiano", title(poi));
		ViewPager pager = (ViewPager) poi.findViewById(R.id.pager);
		// The tapped POI opens among its three siblings, already on the third of them.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		assertTrue(send(page(poi, 2), "native://pageReady").contains("\\\"id\\\":113,"));
		pager.setCurrentItem(0);
		// Paging changes the title; the page of the newly shown POI is loaded again with that
		// POI's content.
		waitFor(() -> title(poi).equals("Imbarcadero Alzaia Naviglio Grande"));
		assertTrue(reloaded(page(poi, 0)).contains("\\\"id\\\":111,"));
	}

	@Test
	public void aPageThatFailsSnapsBackToTheShownPoiInPlace() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("activityType", Constants.ACTIVITY_TYPE_CONTENTS)
				.putExtra("poiList", new String[] { "101", "999" });
		TabActivity poi = build(TabActivity.class, intent);
		ViewPager pager = (ViewPager) poi.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		// The wait ends on either outcome, the failing page being shown or a screen being started,
		// so the assertions below decide which happened.
		waitFor(() -> title(poi).equals("Darsena di Porta Ticinese") || shadowOf(poi).peekNextStartedActivity() != null);
		// After the second POI fails, the pager goes back to the first page and no other screen is
		// opened.
		assertEquals(0, pager.getCurrentItem());
		assertNull(shadowOf(poi).getNextStartedActivity());
	}

	@Test
	public void eventsModeSwitchesBetweenCalendarAndList() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.vivere).performClick();
		TabActivity events = next(main, TabActivity.class);
		assertEquals(View.VISIBLE, events.findViewById(R.id.calendarButtonsContainer).getVisibility());
		WebView web = page(events, 0);
		String first = send(web, "native://pageReady");
		// The last argument of the reply names the mode the page is drawn in.
		assertTrue(first.contains("Festa dei Navigli") && first.endsWith("', 'eventCalendar')"));
		events.findViewById(R.id.btnEventList).performClick();
		String list = reloaded(web);
		assertTrue(list.contains("Festa dei Navigli") && list.endsWith("', 'eventList')"));
		events.findViewById(R.id.btnEventCalendar).performClick();
		String calendar = reloaded(web);
		assertTrue(calendar.contains("Festa dei Navigli") && calendar.endsWith("', 'eventCalendar')"));
	}

	@Test
	public void starAddsAndRemovesThePoiAndTheFavouritesPageDeletesIt() throws Exception {
		MainActivity main = home();
		TabActivity poi = poiPage(main, R.id.navigli, "101");
		View star = poi.findViewById(R.id.btnFav);
		assertEquals(View.VISIBLE, star.getVisibility());
		// Three clicks toggle the star on, off and on again, so 101 is a favourite when the screen
		// is left.
		star.performClick();
		assertTrue(NavigliApplication.isPoiInFav("101", poi));
		star.performClick();
		assertFalse(NavigliApplication.isPoiInFav("101", poi));
		star.performClick();
		assertEquals("Contenuto aggiunto ai preferiti", ShadowToast.getTextOfLatestToast());
		poi.findViewById(R.id.btnBack).performClick();
		assertTrue(poi.isFinishing());
		main.findViewById(R.id.favs).performClick();
		TabActivity favs = next(main, TabActivity.class);
		assertEquals("Preferiti", title(favs));
		WebView web = page(favs, 0);
		// The favourites page lists 101 first, so the star's add is stored where this page reads
		// it.
		assertTrue(send(web, "native://pageReady").startsWith("javascript:populatePage('{\\\"poiList\\\":[{\\\"id\\\":101,"));
		favs.findViewById(R.id.btnEditMode).performClick();
		// Edit mode is switched in the page by a javascript call.
		assertEquals("javascript:setEditMode(true)", shadowOf(web).getLastLoadedUrl());
		send(web, "native://deletePOI/101");
		assertFalse(NavigliApplication.isPoiInFav("101", favs));
	}

	@Test
	public void pageCommandsStartTheirIntentsAndScreens() throws Exception {
		MainActivity main = home();
		TabActivity poi = poiPage(main, R.id.navigli, "101");
		WebView web = page(poi, 1);
		send(web, "native://pageReady");
		String[][] intents = { { "mailto:info@darsena.example", Intent.ACTION_SENDTO }, { "tel:020000001", Intent.ACTION_DIAL },
				{ "http://www.darsena.example/", Intent.ACTION_VIEW }, { "native://addEvent/2014-06-06T00:00:00;Festa%20dei%20Navigli", Intent.ACTION_EDIT } };
		// getNextStartedActivity removes the intent it returns, so each URL is checked only
		// against the intent it started.
		for (String[] url : intents) {
			send(web, url[0]);
			assertEquals(url[1], shadowOf(poi).getNextStartedActivity().getAction());
		}
		send(web, "native://addContact/Darsena%20di%20Porta%20Ticinese;020000001");
		// Adding a contact is one batch of four provider operations.
		assertEquals(4, shadowOf(poi.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
		assertEquals("Contatto aggiunto", ShadowToast.getTextOfLatestToast());
		send(web, "native://showImage/" + System.getProperty("navigli.server") + "/images/navigli.png");
		PinchImageActivity image = next(poi, PinchImageActivity.class);
		assertTrue(image.getIntent().getStringExtra(Constants.EXTRA_POI_IMAGE_PATH).endsWith("/navigli.png"));
		poi.findViewById(R.id.btnShare).performClick();
		// A dialog fragment is shown through a fragment transaction that is committed later, so
		// the looper is idled before the fragment is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(poi.getSupportFragmentManager().findFragmentByTag(SharingDialogFragment.class.getName()));
		// The map command opens a map screen whose pin at those coordinates has the POI's name in
		// its bubble.
		send(web, "native://map/45.454;9.179");
		MapActivity mapActivity = next(poi, MapActivity.class);
		MapView map = (MapView) mapActivity.findViewById(R.id.mapview);
		tap(mapActivity, map, new GeoPoint(45.454, 9.179));
		assertEquals("Darsena di Porta Ticinese", ((TextView) map.findViewById(R.id.bubble_title)).getText().toString());
	}

	@Test
	public void infoOpensAndBackReturns() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.info).performClick();
		InfoActivity info = next(main, InfoActivity.class);
		// The info screen loads its page from the app's assets.
		assertEquals("file:///android_asset/infoEN.html", shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
		info.findViewById(R.id.btnBack).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void unknownPoiShowsTheErrorAsAnAlert() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.navigli).performClick();
		TabActivity group = next(main, TabActivity.class);
		send(page(group, 0), "native://Pois/999");
		// ProgressDialog is itself an AlertDialog, so the loading dialog is excluded; otherwise it
		// would end the wait before the error alert is shown.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(group.getString(R.string.notAvailableInfoMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The unknown POI opens no screen.
		assertNull(shadowOf(group).getNextStartedActivity());
	}
}
