/*
 * Tests of the home screen's offline jobs against the test server: the sync of POI statuses on
 * resume, the download of all content, and the download, replacement and rollback of the maps zip.
 * The cached JSON files, the osmdroid folder and the latest alert are read through small helpers.
 * home() waits for the sync to end before a test goes on, and downloadAll() confirms the download
 * and waits for one of the given closing alerts. Some tests hold back or drop AsyncTask work
 * through ShadowPausedAsyncTask to put a user's action in the middle of a running job, or point
 * the app's HTTP client at a closed port.
 */
package it.jalritix.navigli;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import it.jalritix.navigli.db.DBProvider;
import it.jalritix.navigli.db.PoiStatus;
import it.jalritix.navigli.http.ServerManager;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.NavigliIoUtils;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's offline jobs: POI status sync, download of all content, offline maps. */
public class OfflineContentTest extends AppTestCase {

	private static File cached(String name) {
		// The cache folder depends on the current language and logged-in user, so this finds the
		// file only for the profile in use when it is called.
		return new File(NavigliIoUtils.getJsonFileDir(UserProfileService.getInstance().getLanguageString(),
				UserProfileService.getInstance().getLoggedInUserIdString()), name + ".json");
	}

	private static File maps(String name) {
		// Maps are kept under the osmdroid folder of external storage.
		return new File(Environment.getExternalStorageDirectory(), "osmdroid/" + name);
	}

	private static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String alertText(boolean message) {
		AlertDialog dialog = alert();
		// With no alert yet this gives null, so waitFor predicates that compare titles stay false
		// instead of throwing.
		return dialog == null ? null : String.valueOf(message ? shadowOf(dialog).getMessage() : shadowOf(dialog).getTitle());
	}

	/** Builds the home screen and lets its sync on resume finish. */
	private static MainActivity home() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The update flag clears once the sync has finished.
		waitFor(() -> !NavigliApplication.isUpdateNeeded(activity));
		return activity;
	}

	/** Clicks the download button, confirms, and waits for an alert with one of the titles. */
	private static void downloadAll(final MainActivity activity, final String... titles) throws Exception {
		activity.findViewById(R.id.download).performClick();
		// The first alert must be the confirmation; only its positive button starts the download.
		assertEquals(activity.getString(R.string.confirm_download_title), alertText(false));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Callers give more than one title when the closing alert can be any of several, for
		// instance the offer of maps or a maps error.
		waitFor(() -> java.util.Arrays.asList(titles).contains(alertText(false)));
	}

	@Test
	public void resumeSyncsPoiStatusAndCachesReplies() throws Exception {
		MainActivity activity = home();
		// After the sync there are 15 English status rows for the user with no id.
		assertEquals(15, DBProvider.getInstance(activity).selectPoiIds("en", null).size());
		final File group = cached("group_navigli");
		waitFor(() -> group.exists());
		File image = new File(NavigliIoUtils.getExternalStoragePublic("images"), "navigli.png");
		assertTrue(image.exists());
		// The group's cached JSON holds the local image path, written with each slash escaped as a
		// backslash and slash, as JSON may write it.
		assertTrue(new String(Files.readAllBytes(group.toPath())).contains(image.getPath().replace("/", "\\/")));
	}

	@Test
	public void downloadedContentOpensOffline() throws Exception {
		MainActivity activity = home();
		// 101 is new since the last sync: only this sync's list reply brings its status row
		DBProvider.getInstance(activity).deletePoiStatus(101, "en", null);
		// Either title can end the download; the message is checked next.
		downloadAll(activity, activity.getString(R.string.confirm_map_title), activity.getString(R.string.download_map_error_title));
		assertEquals(activity.getString(R.string.confirm_download_completed_msg), alertText(true));
		assertTrue(maps("maps.zip").exists());
		// Favourites open even before the network is cut.
		activity.favs(null);
		assertEquals(TabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// From here on there is no active network, so what follows must come from the downloaded
		// files.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.navigli).performClick();
		Intent group = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.i_navigli), group.getStringExtra("poiTitle"));
		TabActivity tab = Robolectric.buildActivity(TabActivity.class, group).setup().get();
		WebView web = (WebView) tab.findViewById(R.id.webview);
		send(web, "native://Pois/101");
		assertEquals("Darsena di Porta Ticinese", shadowOf(tab).getNextStartedActivity().getStringExtra("poiTitle"));
		// The template's image path points to a file that is on disk.
		assertTrue(new File(NavigliApplication.getResponse("mobile-template").getPoiImagePath()).exists());
		// a cut-off cached file gives the alert, not a screen that never comes
		Files.write(cached("102").toPath(), new byte[0]);
		send(web, "native://Pois/102");
		// The empty cached file leads to the not-available message.
		assertEquals(tab.getString(R.string.notAvailableInfoMsg), alertText(true));
	}

	@Test
	public void aGroupTappedWhileTheSyncRunsLeavesTheSyncsListStored() throws Exception {
		// the sync's requests wait until the user has tapped
		List<Runnable> held = new ArrayList<>();
		// Every task is held in the list, so none of the sync's requests runs until the test lets
		// them.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.navigli).performClick();
		// The list is copied first, because the tasks that run may add more tasks to it while it
		// is being walked.
		new ArrayList<>(held).forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// The status row stored by the sync is still there after the tap.
		assertNotNull(DBProvider.getInstance(activity).getPoiStatus(101, "en", null));
	}

	/** The home with old maps on the phone, once the content download has offered to update them. */
	private static MainActivity mapsUpdateOffered() throws Exception {
		MainActivity activity = home();
		maps("").mkdirs();
		// A few bytes that are not a zip stand for the old maps, so a replacement can be told
		// apart.
		Files.write(maps("maps.zip").toPath(), "old".getBytes());
		// A timestamp of 1000 ms stored for the maps on the phone, so the content download offers
		// to update them.
		NavigliApplication.setDataMapsZip(activity, 1000L);
		String outdated = activity.getString(R.string.download_map_outdated_title);
		downloadAll(activity, outdated, activity.getString(R.string.confirm_map_title));
		assertEquals(outdated, alertText(false));
		return activity;
	}

	@Test
	public void outdatedMapsAreReplaced() throws Exception {
		MainActivity activity = mapsUpdateOffered();
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String done = activity.getString(R.string.confirm_download_completed_msg);
		waitFor(() -> done.equals(alertText(true)));
		// A zip file starts with the bytes PK, so the old text was replaced by the downloaded
		// archive.
		assertEquals("PK", new String(Files.readAllBytes(maps("maps.zip").toPath()), 0, 2));
		// The backup made during the download is gone, and the download flag is off.
		assertFalse(maps("mapsBackup.zip").exists());
		assertFalse(NavigliApplication.isDownloadingMaps(activity));
		// The stored timestamp becomes the Last-Modified of the maps on the server.
		assertEquals(new URL(Constants.TILES_DOWNLOAD).openConnection().getLastModified(), NavigliApplication.getDataMapsZip(activity));
		activity.downloadMaps(null);
		// Asked again, the app answers with the prev message instead of downloading.
		assertEquals(activity.getString(R.string.confirm_download_prev_msg), alertText(true));
	}

	@Test
	public void aPoiChangedSinceYesterdaysSyncKeepsOneRowAndComesFromTheServer() throws Exception {
		MainActivity activity = home();
		DBProvider db = DBProvider.getInstance(activity);
		PoiStatus status = db.getPoiStatus(122, "en", null);
		long changed = status.getLastUpdated();
		// One day of milliseconds earlier, so the row looks older than the server's.
		status.setLastUpdated(changed - 86400000L);
		db.updatePoiStatus(status, "en", null);
		// A cached reply with a different title, so the later title can only come from the server.
		Files.write(cached("122").toPath(), "{\"poiContent\":{\"id\":122,\"title\":\"Ieri\"}}".getBytes());
		resetProcessState();
		// The stored last sync date is set back so that the next home() syncs again.
		activity.getSharedPreferences("lastUpdated__", 0).edit().putString("lastUpdated__", "2014-05-30").commit();
		activity = home();
		List<Long> rows = new ArrayList<>();
		for (PoiStatus row : DBProvider.getInstance(activity).selectPois("en", null))
			if (row.getPoiId() == 122) rows.add(row.getLastUpdated());
		// After the sync there is exactly one row for 122, holding the server's timestamp.
		assertEquals(List.of(changed), rows);
		activity.findViewById(R.id.scoprire).performClick();
		TabActivity group = build(TabActivity.class, started(activity));
		send((WebView) group.findViewById(R.id.webview), "native://Pois/122");
		assertEquals("Chiesa di San Cristoforo sul Naviglio", started(group).getStringExtra("poiTitle"));
	}

	@Test
	public void cancelledMapsUpdateKeepsThePreviousMapsAtNextStart() throws Exception {
		MainActivity activity = mapsUpdateOffered();
		// the download is still under way when the user cancels it
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("old", new String(Files.readAllBytes(maps("maps.zip").toPath())));
		// A new start of the home screen keeps the old maps, because the cancelled download was
		// not left as one to roll back.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("old", new String(Files.readAllBytes(maps("maps.zip").toPath())));
		// asked again on the first screen, the update completes and is confirmed
		ShadowPausedAsyncTask.overrideExecutor(null);
		activity.downloadMaps(null);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String done = activity.getString(R.string.confirm_download_completed_msg);
		waitFor(() -> done.equals(alertText(true)));
	}

	@Test
	public void mapsUpdateWithoutNetworkKeepsTheMaps() throws Exception {
		MainActivity activity = mapsUpdateOffered();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Without a network the update ends with the connection alert, and the old maps stay.
		assertEquals(activity.getString(R.string.notAvailableConnectionTitle), alertText(false));
		assertEquals("old", new String(Files.readAllBytes(maps("maps.zip").toPath())));
	}

	@Test
	public void cutOffMapsDownloadIsRolledBackAtNextStart() throws Exception {
		maps("").mkdirs();
		// A part-written zip, with the previous maps kept as the backup.
		Files.write(maps("maps.zip").toPath(), "part".getBytes());
		Files.write(maps("mapsBackup.zip").toPath(), "old".getBytes());
		// The flag says a maps download was under way when the app last stopped.
		NavigliApplication.setDownloadingMaps(RuntimeEnvironment.getApplication(), true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// At start the backup is put back in place of the partial zip, and the flag is cleared.
		assertEquals("old", new String(Files.readAllBytes(maps("maps.zip").toPath())));
		assertFalse(maps("mapsBackup.zip").exists());
		assertFalse(NavigliApplication.isDownloadingMaps(activity));
	}

	@Test
	public void serverDownGivesTheAlert() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		// The socket is bound to get a free port and then closed, so connections to that port are
		// refused.
		socket.close();
		// every request of the app's client goes to a closed port
		HttpParams params = ServerManager.GetHttpClient().getParams();
		// Every request is sent through a proxy at the closed port, so all of them fail.
		params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", socket.getLocalPort()));
		try {
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			final String title = activity.getString(R.string.notAvailableInfoTitle);
			waitFor(() -> title.equals(alertText(false)));
			// The failed sync leaves the update still needed.
			assertTrue(NavigliApplication.isUpdateNeeded(activity));
			// The content download ends with the same alert, and nothing is cached.
			downloadAll(activity, title);
			assertFalse(cached("101").exists());
			activity.favs(null);
			// Favourites still open with no content cached.
			assertEquals(TabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// The proxy is removed even when the test fails, so it does not outlive this test in
			// the client's params.
			params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}

	@Test
	public void imageOfAPageIsDownloadedIntoTheImagesFolder() throws Exception {
		final MainActivity activity = home();
		activity.findViewById(R.id.navigli).performClick();
		// An array so the lambdas can store the intent they find.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		TabActivity tab = Robolectric.buildActivity(TabActivity.class, next[0]).setup().get();
		WebView web = (WebView) tab.findViewById(R.id.webview);
		send(web, "native://showImage/" + System.getProperty("navigli.server") + "/images/navigli.png");
		waitFor(() -> (next[0] = shadowOf(tab).getNextStartedActivity()) != null);
		// The image screen gets the path of the downloaded copy in the public images folder, not
		// the server URL.
		assertEquals(new File(NavigliIoUtils.getExternalStoragePublic("images"), "navigli.png").getPath(), next[0].getStringExtra(Constants.EXTRA_POI_IMAGE_PATH));
	}
}
