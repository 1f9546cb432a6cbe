package it.jalritix.navigli.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalritix.navigli.AppTestCase;
import it.jalritix.navigli.ImageViewerActivity;
import it.jalritix.navigli.IndexActivity;
import it.jalritix.navigli.MainActivity;
import it.jalritix.navigli.PoiActivity;
import it.jalritix.navigli.R;
import it.jalritix.navigli.entities.ImageEntity;
import it.jalritix.navigli.services.Preferences;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics, so that the app reads an image file's type as a phone does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppTestCase {

	/**
	 * Stands in for the phone's media provider: its scan of a camera's output file gives back the
	 * file's Uri, and it serves picked files as content://media/<path> with name, date and type.
	 */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			File file = new File(uri.getPath());
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { file.getName(), file.lastModified() / 1000 });
			return cursor;
		}
		public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getPath()); }
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private NetworkInfo network;

	@Before
	public void installMediaProvider() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online) network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	/** A new process: the app's static state goes and the Application starts again. */
	private void restart() throws Exception {
		resetProcessState();
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Logs in with the screen's side menu login form. */
	static void login(Activity screen) throws Exception {
		View form = screen.findViewById(R.id.side_menu_unlogged);
		((TextView) form.findViewById(R.id.login_email)).setText("mario.rossi@example.com");
		((TextView) form.findViewById(R.id.login_password)).setText("darsena14");
		form.findViewById(R.id.login_enter).performClick();
		waitFor(() -> UserProfileService.getInstance().isAnyoneLogged());
	}

	/** Opens the POI's page from the home page; logIn first logs in on the start screen. */
	static ActivityController<PoiActivity> openPoi(String poiId, boolean logIn) throws Exception {
		if (logIn) login(Robolectric.buildActivity(MainActivity.class).setup().get());
		final IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		send((WebView) home.findViewById(R.id.web_view), "native://Pois/" + poiId + "/poi-template");
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(PoiActivity.class.getName()));
		return Robolectric.buildActivity(PoiActivity.class, started[0]).setup();
	}

	/** Opens the POI's page, then the page's gallery link. */
	static GalleryActivity openGallery(String poiId, boolean logIn) throws Exception {
		return openGallery(openPoi(poiId, logIn).get(), poiId);
	}

	static GalleryActivity openGallery(PoiActivity poi, String poiId) {
		send((WebView) poi.findViewById(R.id.web_view), "native://showGallery/" + poiId);
		return Robolectric.buildActivity(GalleryActivity.class, shadowOf(poi).getNextStartedActivity()).setup().get();
	}

	static ImageEntity image(GalleryActivity gallery, int position) {
		return (ImageEntity) ((GridView) gallery.findViewById(R.id.photo_container)).getAdapter().getItem(position);
	}

	/** Taps the gallery's thumbnail at position and opens the viewer it starts. */
	static ImageViewerActivity openImage(GalleryActivity gallery, int position) {
		GridView grid = (GridView) gallery.findViewById(R.id.photo_container);
		grid.getAdapter().getView(position, null, grid).performClick();
		return Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(gallery).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Confirms the viewer's delete dialog on the image shown. */
	static void delete(ImageViewerActivity viewer) {
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.placeHolder).getVisibility());
		viewer.findViewById(R.id.placeHolder).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_image_dialog_positive).performClick();
	}

	/** Adds an image from the gallery's photo icon: item 0 takes a photo, item 1 picks a file. */
	static void addImage(GalleryActivity gallery, int item, File file) throws Exception {
		gallery.findViewById(R.id.placeHolder).performClick();
		importImage(gallery, item, file);
	}

	/** Answers the import dialog: item 0, the camera writes file to its output; item 1, file is picked. */
	static void importImage(Activity activity, int item, File file) throws Exception {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent result = new Intent().setData(Uri.parse("content://media" + file.getPath()));
		if (item == 0) {
			Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			Files.copy(file.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			result = null;
		}
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
	}

	/** A file named name with the bytes of the server's image, in a new folder of the phone. */
	static File file(String name, String image, long modified) throws Exception {
		File file = new File(Files.createTempDirectory("picked").toFile(), name);
		Files.copy(new File("stubs/server/images/" + image).toPath(), file.toPath());
		file.setLastModified(modified);
		return file;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
	}

	/** The POI's images on the server: data file ones by id, uploads by name, e.g. "1021 5001_full_x.png". */
	static String serverImages(String poiId) throws Exception {
		JSONArray images = new JSONObject(new String(read(System.getProperty("navigli.server") + "/mobile/ws/Pois/" + poiId), "UTF-8"))
				.getJSONObject("poiContent").getJSONArray("images");
		String names = "";
		for (int i = 0; i < images.length(); i++) {
			JSONObject image = images.getJSONObject(i);
			names += (i > 0 ? " " : "") + (image.getLong("image_id") < 5000 ? image.getString("image_id") : image.getString("full_name"));
		}
		return names;
	}

	static byte[] serverUpload(String poiId, String name) throws Exception {
		Matcher upload = Pattern.compile("\\d+_full_" + Pattern.quote(name)).matcher(serverImages(poiId));
		upload.find();
		return read(System.getProperty("navigli.server") + "/uploads/" + upload.group());
	}

	@Test
	public void galleryShowsThePoiImagesAndOpensTheTappedOne() throws Exception {
		GalleryActivity gallery = openGallery("101", false);
		GridView grid = (GridView) gallery.findViewById(R.id.photo_container);
		assertEquals("Gallery (2)", text(gallery, R.id.title));
		final ImageView thumb = (ImageView) grid.getAdapter().getView(1, null, grid);
		waitFor(() -> thumb.getDrawable() != null);
		thumb.performClick();
		Intent viewer = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(image(gallery, 1).getFullNameUrl(), viewer.getStringExtra(ImageViewerActivity.START_IMAGE_EXTRA));
		assertEquals("101", viewer.getStringExtra(ImageViewerActivity.POI_ID_EXTRA));
	}

	@Test
	public void viewerPagesWithAuthorAndDeleteIconOnlyOnOwnImages() throws Exception {
		ImageViewerActivity viewer = openImage(openGallery("101", true), 1);
		View delete = viewer.findViewById(R.id.placeHolder);
		assertEquals("2/2 Mario Rossi Architetto", text(viewer, R.id.title) + " " + text(viewer, R.id.profile_name) + " " + text(viewer, R.id.profile_job));
		assertEquals(View.VISIBLE, delete.getVisibility());
		((ViewPager) viewer.findViewById(R.id.image_viewer)).setCurrentItem(0);
		assertEquals("1/2 Redazione Navigli Editore", text(viewer, R.id.title) + " " + text(viewer, R.id.profile_name) + " " + text(viewer, R.id.profile_job));
		assertEquals(View.INVISIBLE, delete.getVisibility());
	}

	/** Also: the delete, once answered, is not sent again after a restart, where it would stop the next upload. */
	@Test
	public void deletingTheLastImageRemovesItOnceFromServerAndGallery() throws Exception {
		final GalleryActivity gallery = openGallery("131", true);
		assertEquals("1031", serverImages("131"));
		ImageViewerActivity viewer = openImage(gallery, 0);
		delete(viewer);
		waitFor(() -> serverImages("131").isEmpty() && text(gallery, R.id.title).equals("Gallery (0)"));
		assertTrue(viewer.isFinishing());
		assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra(ImageViewerActivity.HAS_REMOVED_IMAGE_EXTRA, false));
		// the app has the server's answer when its saved queue of deletes is empty again
		waitFor(() -> Preferences.getCurrent().getString("ImageSynchronizer.removedData").equals("{}"));
		restart();
		addImage(openGallery("131", false), 0, file("photo.png", "user1.png", 0));
		waitFor(() -> !serverImages("131").isEmpty());
	}

	@Test
	public void photoFromTheGalleryIconShowsAtOnceAndUploads() throws Exception {
		final GalleryActivity gallery = openGallery("112", true);
		assertEquals("Gallery (1)", text(gallery, R.id.title));
		File photo = file("photo.png", "user1.png", 0);
		addImage(gallery, 0, photo);
		waitFor(() -> text(gallery, R.id.title).equals("Gallery (2)"));
		assertEquals("Mario Rossi", image(gallery, 1).getUser().getFullName());
		// after the server's reply the gallery shows the server's copy
		waitFor(() -> image(gallery, 1).getId() >= 0);
		assertEquals("1012 " + image(gallery, 1).getFullName(), serverImages("112"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), read(image(gallery, 1).getFullNameUrl()));
	}

	@Test
	public void homeAddImageAsksToLogInRefusesANonImageAndUploadsAPickedImage() throws Exception {
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		final WebView web = (WebView) home.findViewById(R.id.web_view);
		send(web, "native://addImage/102");
		assertEquals(home.getString(R.string.need_login_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		login(home);
		// the menu closes, the home asks for the position again (up to 10 seconds) and shows the user's list
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		send(web, "native://pageReady");
		waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("populateList"));
		send(web, "native://addImage/102");
		importImage(home, 1, file("notes.txt", "tile.png", 1000000000000L));
		assertEquals(home.getString(R.string.import_image_wrong_mime_type), ShadowToast.getTextOfLatestToast());
		send(web, "native://addImage/102");
		importImage(home, 1, file("darsena.png", "navigli.png", 1000000000000L));
		waitFor(() -> serverImages("102").matches("1003 \\d+_full_darsena.png"));
	}

	/** Offline: a photo, the user's image on the server and a second photo are deleted; a third photo waits. */
	@Test
	public void waitingUploadsAndDeletesSurviveARestart() throws Exception {
		final GalleryActivity gallery = openGallery("121", true);
		setOnline(false);
		addImage(gallery, 0, file("a.png", "user1.png", 0));
		waitFor(() -> text(gallery, R.id.title).equals("Gallery (3)"));
		addImage(gallery, 0, file("b.png", "user2.png", 0));
		waitFor(() -> text(gallery, R.id.title).equals("Gallery (4)"));
		String kept = image(gallery, 3).getFullName();
		delete(openImage(gallery, 1));
		waitFor(() -> text(gallery, R.id.title).equals("Gallery (3)"));
		delete(openImage(gallery, 1));
		waitFor(() -> text(gallery, R.id.title).equals("Gallery (2)"));
		assertEquals("1021 1022", serverImages("121"));
		restart();
		setOnline(true);
		// the next change sends what waits: the delete first, then the uploads in order
		addImage(openGallery("121", false), 0, file("c.png", "navigli.png", 0));
		waitFor(() -> serverImages("121").matches("1021 \\d+_full_" + Pattern.quote(kept) + " \\d+_full_NavigliImage\\d+\\.tmp"));
	}

	/** Back on a POI page whose images changed, a refresh that cannot reach the server says so. */
	@Test
	public void poiPageWhoseRefreshFailsAfterAnImageChangeSaysSo() throws Exception {
		ActivityController<PoiActivity> poi = openPoi("112", true);
		GalleryActivity gallery = openGallery(poi.get(), "112");
		poi.pause();
		setOnline(false);
		addImage(gallery, 0, file("photo.png", "user1.png", 0));
		waitFor(() -> text(gallery, R.id.title).equals("Gallery (2)"));
		setOnline(true);
		HttpParams params = serverUnreachable();
		try {
			poi.resume();
			waitFor(() -> poi.get().getString(R.string.notAvailableInfoTitle).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		} finally {
			params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertTrue(!(dialog instanceof ProgressDialog) || dialog.getOwnerActivity() != poi.get() || !dialog.isShowing());
	}

	/** A picked file older than the waiting image of the same name does not replace it. */
	@Test
	public void olderPickDoesNotReplaceAWaitingImageOfTheSameName() throws Exception {
		final GalleryActivity gallery = openGallery("111", true);
		setOnline(false);
		File newer = file("canal.png", "navigli.png", 2000000000000L);
		addImage(gallery, 1, newer);
		waitFor(() -> text(gallery, R.id.title).equals("Gallery (2)"));
		addImage(gallery, 1, file("canal.png", "navigare.png", 1000000000000L));
		setOnline(true);
		addImage(gallery, 1, file("lock.png", "user2.png", 1000000000000L));
		waitFor(() -> serverImages("111").matches("1011 \\d+_full_canal.png \\d+_full_lock.png"));
		assertArrayEquals(Files.readAllBytes(newer.toPath()), serverUpload("111", "canal.png"));
	}

	/** The only waiting photo, deleted online before it is sent, leaves no empty queue for the upload to stop on. */
	@Test
	public void deletingTheOnlyWaitingPhotoLetsTheNextOneUpload() throws Exception {
		final GalleryActivity gallery = openGallery("113", true);
		setOnline(false);
		addImage(gallery, 1, file("a.png", "user1.png", 1000000000000L));
		waitFor(() -> text(gallery, R.id.title).equals("Gallery (1)"));
		setOnline(true);
		delete(openImage(gallery, 0));
		waitFor(() -> text(gallery, R.id.title).equals("Gallery (0)"));
		addImage(gallery, 1, file("b.png", "user2.png", 1000000000000L));
		waitFor(() -> serverImages("113").matches("\\d+_full_b.png"));
	}

	/** A waiting photo whose file is gone is dropped; the photos after it upload. */
	@Test
	public void aWaitingPhotoWhoseFileIsGoneIsDropped() throws Exception {
		final GalleryActivity gallery = openGallery("103", true);
		setOnline(false);
		addImage(gallery, 1, file("a.png", "user1.png", 1000000000000L));
		waitFor(() -> text(gallery, R.id.title).equals("Gallery (1)"));
		Files.delete(new File(IoUtils.getExternalStoragePublic("images"), "a.png").toPath());
		setOnline(true);
		addImage(gallery, 1, file("b.png", "user2.png", 1000000000000L));
		addImage(gallery, 1, file("c.png", "navigli.png", 1000000000000L));
		waitFor(() -> serverImages("103").matches("\\d+_full_b.png \\d+_full_c.png"));
	}
}
