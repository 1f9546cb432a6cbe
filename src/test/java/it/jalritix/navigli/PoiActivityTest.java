package it.jalritix.navigli;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import it.jalritix.navigli.entities.PoiEntity;
import it.jalritix.navigli.json.GenericResponse;
import it.jalritix.navigli.utils.CustomizableSharingDialogFragment;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static it.jalritix.navigli.IndexActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups, events, a POI's page, its full map and sharing. */
public class PoiActivityTest extends AppTestCase {

	/**
	 * The last path segment names the page template and the id is the POI's.
	 */
	static PoiActivity openPoi(android.app.Activity from, String id) throws Exception {
		send(web(from), "native://Pois/" + id + "/poi-template");
		return build(PoiActivity.class, started(from));
	}

	/** An app taking ACTION_SEND, as a mail or social app on the phone. */
	static void installSender(String pkg, String activity) throws Exception {
		// The shadow package manager first learns the activity, then a filter so that it answers
		// ACTION_SEND of any MIME type.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName name = new ComponentName(pkg, activity);
		shadowOf(pm).addActivityIfNotPresent(name);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("*/*");
		// CATEGORY_DEFAULT is needed because implicit intents passed to startActivity match only
		// activities whose filters hold that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(name, filter);
	}

	/** The dialog that the click shows, once shown. */
	static AlertDialog shown() {
		// Runs the main looper's pending work first, so a dialog shown through a posted task is
		// already there.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Joins the dialog's list entries with commas and no spaces, using each item's string form;
	 * for example, one entry gives "E-mail".
	 */
	static String items(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		String items = "";
		for (int i = 0; i < adapter.getCount(); i++)
			items += (i > 0 ? "," : "") + adapter.getItem(i);
		return items;
	}

	@Test
	public void aGroupFromTheSideMenuShowsItsPageUnderItsTitleAndItsPoisOpen() throws Exception {
		IndexActivity home = home(null, 0);
		home.findViewById(R.id.side_menu_navigli).performClick();
		PoiActivity group = build(PoiActivity.class, started(home));
		// The group page's header shows the group's name from the app's strings.
		assertEquals(group.getString(R.string.i_navigli), ((TextView) group.findViewById(R.id.title)).getText().toString());
		JSONObject page = ready(web(group), "populatePage").getJSONObject("poiContent");
		// The javascript: call carries 'normal' as an argument after the payload; the events
		// calendar gets 'eventCalendar' there instead.
		assertTrue(shadowOf(web(group)).getLastLoadedUrl().contains("','normal','"));
		// The second section's item list keeps the server's order, with 103 before 101 and 102.
		assertEquals("103,101,102", ids(page.getJSONArray("sections").getJSONObject(1).getJSONObject("itemListSection").getJSONArray("itemList")));
		// A POI opened from the group's page shows that POI's content.
		assertEquals(101, ready(web(openPoi(group, "101")), "populatePage").getJSONObject("poiContent").getLong("id"));
		settle();
	}

	@Test
	public void eventsShowTheirListAndCalendarPagesAndAreAlwaysAskedAfresh() throws Exception {
		IndexActivity home = home(null, 0);
		home.findViewById(R.id.side_menu_eventi).performClick();
		EventActivity events = build(EventActivity.class, started(home));
		ready(web(events), "populatePage");
		assertTrue(shadowOf(web(events)).getLastLoadedUrl().contains("','normal','"));
		WebView calendar = (WebView) events.findViewById(R.id.event_calender_web_view);
		// The calendar has its own WebView, which asks for and gets its own data: three dates in
		// its second section.
		assertEquals(3, ready(calendar, "populatePage").getJSONObject("poiContent").getJSONArray("sections")
				.getJSONObject(1).getJSONObject("dateSection").getJSONArray("items").length());
		assertTrue(shadowOf(calendar).getLastLoadedUrl().contains("','eventCalendar','"));
		// The header's right switch moves the pager to its second page, index 1.
		events.findViewById(R.id.index_header_switch_right).performClick();
		assertEquals(1, ((ViewPager) events.findViewById(R.id.event_activity_pager)).getCurrentItem());
		settle();
		// the cache now holds the events with their image downloaded, yet the server's copy is shown
		home.findViewById(R.id.side_menu_eventi).performClick();
		JSONObject again = ready(web(build(EventActivity.class, started(home))), "populatePage").getJSONObject("poiContent");
		assertTrue(again.getString("imagePath").startsWith("http:"));
		settle();
	}

	@Test
	public void aPoiPageHasItsMapAndShareIconAndOpensFromTheUpToDateCache() throws Exception {
		IndexActivity home = home(null, 0);
		PoiActivity poi = openPoi(home, "101");
		JSONObject page = ready(web(poi), "populatePage").getJSONObject("poiContent");
		assertEquals("Darsena di Porta Ticinese", page.getString("title"));
		// On first open, the image is the server's http: address.
		assertTrue(page.getString("imagePath").startsWith("http:"));
		assertEquals(View.VISIBLE, poi.findViewById(R.id.poi_activity_map_container).getVisibility());
		// The small map is the container's first child, and its first marker is the page's own
		// POI.
		MapView small = (MapView) ((ViewGroup) poi.findViewById(R.id.poi_activity_map_container)).getChildAt(0);
		assertEquals(101, ((PoiEntity) markers(small).getItems().get(0).getRelatedObject()).getId());
		poi.findViewById(R.id.poi_activity_map_touch_interceptor).performClick();
		MapView full = (MapView) build(FullMapActivity.class, started(poi)).findViewById(R.id.full_map_activity_map);
		assertEquals(101, ((PoiEntity) markers(full).getItems().get(0).getRelatedObject()).getId());
		// The share icon, the placeHolder view, is shown on a POI page.
		assertEquals(View.VISIBLE, poi.findViewById(R.id.placeHolder).getVisibility());
		settle();
		page = ready(web(openPoi(home, "101")), "populatePage").getJSONObject("poiContent");
		// After settle, the same POI opens with a file: image, so the kept copy with its saved
		// image is used.
		assertTrue(page.getString("imagePath").startsWith("file:"));
	}

	@Test
	public void theFullMapShowsAListsPoisWithLinksOrAPoiAlone() throws Exception {
		IndexActivity home = home(null, 0);
		home.findViewById(R.id.side_menu_navigli).performClick();
		PoiActivity group = build(PoiActivity.class, started(home));
		group.findViewById(R.id.poi_activity_map_touch_interceptor).performClick();
		FullMapActivity full = build(FullMapActivity.class, started(group));
		MapView map = (MapView) full.findViewById(R.id.full_map_activity_map);
		// The full map has one marker for each of the group's three POIs.
		assertEquals(3, markers(map).getItems().size());
		// Tapping the marker at index 1 opens its bubble, and the bubble's more-info link starts
		// POI 101's page.
		tap(map, markers(map).getItems().get(1));
		map.findViewById(R.id.bubble_moreinfo).performClick();
		assertEquals(101, ready(web(build(PoiActivity.class, started(full))), "populatePage").getJSONObject("poiContent").getLong("id"));

		PoiActivity poi = openPoi(group, "102");
		// The map request from a single POI's page starts the full map with EXTRA_SINGLE_POI set.
		send(web(poi), "native://map");
		Intent single = started(poi);
		assertTrue(single.getBooleanExtra(FullMapActivity.EXTRA_SINGLE_POI, false));
		map = (MapView) build(FullMapActivity.class, single).findViewById(R.id.full_map_activity_map);
		Marker marker = markers(map).getItems().get(0);
		tap(map, marker);
		assertEquals("Vicolo dei Lavandai", ((TextView) map.findViewById(R.id.bubble_title)).getText().toString());
		// On a lone POI's map, the bubble shows the title but no more-info link.
		assertEquals(View.GONE, map.findViewById(R.id.bubble_moreinfo).getVisibility());
		settle();
	}

	@Test
	public void mailSharesThePoiFilledIntoTheMailTemplate() throws Exception {
		// With one ACTION_SEND app installed, the dialog lists only the mail entry.
		installSender("com.example.mail", "com.example.mail.ComposeActivity");
		PoiActivity poi = openPoi(home(null, 0), "121");
		poi.findViewById(R.id.placeHolder).performClick();
		AlertDialog dialog = shown();
		assertEquals("E-mail", items(dialog));
		shadowOf(dialog).clickOnItem(0);
		Intent mail = started(poi);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.example.mail", mail.getComponent().getPackageName());
		// The subject is the mail_subject_prefix string formatted with the POI's title.
		assertEquals(String.format(poi.getString(R.string.mail_subject_prefix), "Basilica di Sant'Eustorgio"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is styled text holding the description and two URLSpans: the POI's website
		// first, then a map link built from latitude, longitude and title, with spaces as + and
		// the apostrophe as %27.
		Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(body.toString().contains("Custodisce la Cappella Portinari"));
		URLSpan[] links = body.getSpans(0, body.length(), URLSpan.class);
		assertEquals("http://www.santeustorgio.example/", links[0].getURL());
		assertEquals("https://maps.google.com/maps?q=45.4545,9.1815+(Basilica+di+Sant%27Eustorgio)", links[1].getURL());
		settle();
	}

	@Test
	public void anInstalledFacebookKeepsItsOwnItemWithoutTwitter() throws Exception {
		// An app installed under this package name gets its own entry after the mail one, and only
		// these two entries show.
		installSender("com.facebook.katana", "com.facebook.katana.ShareActivity");
		PoiActivity poi = openPoi(home(null, 0), "101");
		poi.findViewById(R.id.placeHolder).performClick();
		AlertDialog dialog = shown();
		assertEquals("E-mail,Facebook", items(dialog));
		shadowOf(dialog).clickOnItem(1);
		Intent post = started(poi);
		assertEquals("com.facebook.katana", post.getComponent().getPackageName());
		// That entry's intent goes to the same package, with the POI's link as its text.
		assertEquals("http://www.facebook.example/darsena", post.getStringExtra(Intent.EXTRA_TEXT));
		settle();
	}

	@Test
	public void theTabPagesSharingDialogSendsWhatItsItemsSay() throws Exception {
		installSender("com.example.mail", "com.example.mail.ComposeActivity");
		// A fixed JSON page whose image lies on the test server, whose address is put in at %s.
		String content = "{\"poiContent\":{\"id\":103,\"title\":\"Conca dell'Incoronata\",\"latitude\":45.4805,\"longitude\":9.188,\"imagePath\":\"%s/images/navigli.png\"}}";
		// NavigliApplication is given this reply for mobile-template requests, so the tab page
		// shares it.
		NavigliApplication.addResponse("mobile-template", new GenericResponse(String.format(content, System.getProperty("navigli.server"))));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("activityType", Constants.ACTIVITY_TYPE_CONTENTS);
		TabActivity tab = build(TabActivity.class, intent);
		tab.share(null);
		AlertDialog dialog = shown();
		// Here another entry comes first, so the mail entry is item 1.
		assertEquals("Twitter,E-mail", items(dialog));
		shadowOf(dialog).clickOnItem(1);
		Intent mail = started(tab);
		assertEquals("com.example.mail", mail.getComponent().getPackageName());
		// the image is downloaded once the dialog has closed, then attached
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Navigli/images/navigli.png"));
		Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		// With no website in the reply, the body's only link is the map link.
		assertEquals("https://maps.google.com/maps?q=45.4805,9.188+(Conca+dell%27Incoronata)", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
		// a reply without its content, and an https image that can't be had, go without them
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// The first reply has no poiContent and the second has an image that can't be downloaded;
		// each still starts the mail, without an attachment.
		for (String reply : new String[] { "{}", String.format(content, "https://127.0.0.1:" + closed.getLocalPort()) }) {
			NavigliApplication.addResponse("mobile-template", new GenericResponse(reply));
			tab.share(null);
			shadowOf(shown()).clickOnItem(1);
			assertNull(started(tab).getParcelableExtra(Intent.EXTRA_STREAM));
		}
	}

	@Test
	public void theShareDialogKeepsItsPoiWhenTheScreenTurns() throws Exception {
		installSender("com.example.mail", "com.example.mail.ComposeActivity");
		IndexActivity home = home(null, 0);
		send(web(home), "native://Pois/121/poi-template");
		// The controller is kept so that the activity can be recreated below.
		ActivityController<PoiActivity> poi = Robolectric.buildActivity(PoiActivity.class, started(home)).setup().visible();
		poi.get().findViewById(R.id.placeHolder).performClick();
		shown();
		// recreate tears the activity down and builds a new one from its saved state, as turning
		// the screen does.
		poi.recreate();
		String tag = CustomizableSharingDialogFragment.class.getName();
		// The sharing dialog fragment is found in the new activity by its class name tag, and its
		// mail entry still carries POI 121's title.
		shadowOf((AlertDialog) ((DialogFragment) poi.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog()).clickOnItem(0);
		assertEquals(String.format(poi.get().getString(R.string.mail_subject_prefix), "Basilica di Sant'Eustorgio"), started(poi.get()).getStringExtra(Intent.EXTRA_SUBJECT));
		settle();
	}

	@Test
	public void anUnknownPoiGivesTheServersErrorAlert() throws Exception {
		IndexActivity home = home(null, 0);
		// 999 is an id that the server doesn't know.
		send(web(home), "native://Pois/999/poi-template");
		// Waits until an alert titled POI is shown; its message is the server's error text with
		// the id.
		waitFor(() -> "POI".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals("POI non trovato: 999", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// No page is started for the unknown POI.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}
}
