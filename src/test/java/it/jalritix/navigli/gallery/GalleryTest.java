package it.jalritix.navigli.gallery;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalritix.navigli.AppTestCase;
import it.jalritix.navigli.ImageViewerActivity;
import it.jalritix.navigli.IndexActivity;
import it.jalritix.navigli.PoiActivity;
import it.jalritix.navigli.R;
import it.jalritix.navigli.entities.ImageEntity;
import it.jalritix.navigli.entities.UserEntity;
import it.jalritix.navigli.listeners.LoginListener;
import it.jalritix.navigli.services.UserProfileService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTestCase {

	/** Logs in as the side menu's login form does. */
	static void login(Context context) throws Exception {
		UserProfileService.getInstance().login(context, "mario.rossi@example.com", "darsena14", new LoginListener() {
			public void onLogin(UserEntity user) {}
			public void onError(String relativeUrl, JSONObject response) {}
		});
		waitFor(() -> UserProfileService.getInstance().isAnyoneLogged());
	}

	/** Opens the POI's page from the home page, then its gallery as the page's link does. */
	static GalleryActivity openGallery(String poiId) throws Exception {
		final IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		WebView web = (WebView) home.findViewById(R.id.web_view);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native://Pois/" + poiId + "/poi-template");
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
		PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, started[0]).setup().get();
		web = (WebView) poi.findViewById(R.id.web_view);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native://showGallery/" + poiId);
		return Robolectric.buildActivity(GalleryActivity.class, shadowOf(poi).getNextStartedActivity()).setup().get();
	}

	/** Taps the gallery's thumbnail at position and opens the viewer it starts. */
	static ImageViewerActivity openImage(GalleryActivity gallery, int position) {
		GridView grid = (GridView) gallery.findViewById(R.id.photo_container);
		grid.getAdapter().getView(position, null, grid).performClick();
		return Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void galleryShowsThePoiImagesAndOpensTheTappedOne() throws Exception {
		GalleryActivity gallery = openGallery("101");
		GridView grid = (GridView) gallery.findViewById(R.id.photo_container);
		assertEquals("Gallery (2)", text(gallery, R.id.title));
		ImageEntity second = (ImageEntity) grid.getAdapter().getItem(1);
		final ImageView thumb = (ImageView) grid.getAdapter().getView(1, null, grid);
		waitFor(() -> thumb.getDrawable() != null);
		thumb.performClick();
		Intent viewer = shadowOf(gallery).getNextStartedActivity();
		System.out.println(text(gallery, R.id.title) + " -> " + viewer + " " + viewer.getExtras() + " thumb " + second.getThumbNameUrl());
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(second.getFullNameUrl(), viewer.getStringExtra(ImageViewerActivity.START_IMAGE_EXTRA));
		assertEquals("101", viewer.getStringExtra(ImageViewerActivity.POI_ID_EXTRA));
	}

	@Test
	public void viewerPagesWithAuthorAndDeleteIconOnlyOnOwnImages() throws Exception {
		GalleryActivity gallery = openGallery("101");
		login(gallery);
		ImageViewerActivity viewer = openImage(gallery, 1);
		View delete = viewer.findViewById(R.id.placeHolder);
		System.out.println(text(viewer, R.id.title) + " " + text(viewer, R.id.profile_name) + " " + text(viewer, R.id.profile_job) + " " + delete.getVisibility());
		assertEquals("2/2 Mario Rossi Architetto", text(viewer, R.id.title) + " " + text(viewer, R.id.profile_name) + " " + text(viewer, R.id.profile_job));
		assertEquals(View.VISIBLE, delete.getVisibility());
		((ViewPager) viewer.findViewById(R.id.image_viewer)).setCurrentItem(0);
		System.out.println(text(viewer, R.id.title) + " " + text(viewer, R.id.profile_name) + " " + text(viewer, R.id.profile_job) + " " + delete.getVisibility());
		assertEquals("1/2 Redazione Navigli Editore", text(viewer, R.id.title) + " " + text(viewer, R.id.profile_name) + " " + text(viewer, R.id.profile_job));
		assertEquals(View.INVISIBLE, delete.getVisibility());
	}
}
