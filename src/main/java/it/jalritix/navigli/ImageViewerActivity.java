/*
 * Shows a POI's images in a swipeable pager, with the uploader's profile under each image and a
 * delete action. When the image set for the POI changes, reload fetches the list again and
 * rebuilds the adapter. On the first load the start position comes from START_IMAGE_EXTRA; later
 * loads keep currentIndex, which page changes and deletions update. Leaving by the back key or the
 * close icon passes through endActivity, so the caller always gets the deletion flag.
 */
package it.jalritix.navigli;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalritix.navigli.entities.ImageEntity;
import it.jalritix.navigli.entities.UserEntity;
import it.jalritix.navigli.listeners.ContentChangedListener;
import it.jalritix.navigli.listeners.ImageDataListener;
import it.jalritix.navigli.listeners.ImagesListener;
import it.jalritix.navigli.services.DataService;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.NavigliIoUtils;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.ImageViewTouchViewPager;
import it.jalritix.navigli.views.ImageViewTouchViewPagerAdapter;
import it.jalritix.navigli.views.ViewUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * Activity used to display the images of a POI.
 * <p>
 * Expects to receive as parameters:
 * 1. {@link #POI_ID_EXTRA} : the id of the poi whose images we want visualize as a <em>String</em>
 * 2. {@link #START_IMAGE_EXTRA} : (optional) the full path of the image to display first
 * 
 * Returns {@link Activity#RESULT_OK} and adds a flag to the intent to notify
 * the caller whether images of the POI have been deleted and a callback would be useful
 * in order to keep aligned with the display of the POI images
 * in the original POI view.
 */
public class ImageViewerActivity extends BackListeningActivity {

	public static final String POI_ID_EXTRA = "image_poi_id_extra";
	public static final String START_IMAGE_EXTRA = "start_image";
	public static final String HAS_REMOVED_IMAGE_EXTRA = "has_removed_image_extra";

	private String poiId;
	private ImageViewTouchViewPagerAdapter adapter;
	private ImageViewTouchViewPager pager;
	private ViewUtils.TitleHeader header;
	/**
	 * Position to restore after each reload; onPageChanged keeps it equal to the pager's page.
	 */
	private int currentIndex;
	/**
	 * True until the first list arrives, so the start image extra is applied only once.
	 */
	private boolean justCreated;
	/**
	 * Set as soon as a deletion is confirmed, whether or not the removal request succeeds.
	 */
	private boolean hasDeletedImage;

	private ContentChangedListener onImagesChanged = new ContentChangedListener() {

		public void onContentChanged() {
			reload();
		}
	};

	private View.OnClickListener onDeleteClicked = new View.OnClickListener() {

		public void onClick(View v) {
			showDeleteDialog();
		}
	};

	private ImageViewTouchViewPager.OnPageSelectedListener onPageChanged = new ImageViewTouchViewPager.OnPageSelectedListener() {

		public void onPageSelected(int page) {
			currentIndex = page;
			updateHeader(page);

			ImageEntity entity = adapter.getItemAt(page);
			setProfileData(entity);
		}
	};

	private View.OnClickListener onSoftBackPressed = new View.OnClickListener() {

		public void onClick(View v) {
			endActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.justCreated = true;
		this.hasDeletedImage = false;

		Intent callee = getIntent();
		setContentView(R.layout.image_viewer_activity);

		header = ViewUtils.getTitleHeader(ImageViewerActivity.this);
		header.leftIcon.setOnClickListener(onSoftBackPressed);
		header.leftIcon.setBackgroundResource(R.drawable.v3_chiudi);
		header.rightIcon.setBackgroundResource(R.drawable.v3_elimina);
		header.rightIcon.setOnClickListener(onDeleteClicked);
		header.showRightIcon(true);
		// Without a POI id, no listener is added and nothing is loaded, so the pager stays empty.
		if (callee.hasExtra(POI_ID_EXTRA)) {
			this.poiId = callee.getStringExtra(POI_ID_EXTRA);

			DataService.getInstance().addImagesChangedListener(onImagesChanged);

			reload();
		}
	}

	@Override
	protected void onDestroy() {
		DataService.getInstance().removeImagesChangedListener(onImagesChanged);

		super.onDestroy();
	}

	/**
	 * Each call builds a new adapter and attaches it, so a reload replaces the whole page set
	 * rather than patching it.
	 */
	private void loadFromList(List<ImageEntity> files) {
		pager = (ImageViewTouchViewPager) findViewById(R.id.image_viewer);
		adapter = new ImageViewTouchViewPagerAdapter(this);

		Log.d("IMAGE_VIEWER", "num images: " + files.size());
		adapter.setImages(files);
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(1);
	}

	/**
	 * Scans the list in order and counts entries until one's full URL equals the extra. For
	 * example, a match on the third image returns 2. If there is no match, or no extra at all, it
	 * returns 0.
	 */
	private int getIndexByExtraPath(Iterable<ImageEntity> imageList) {
		Intent callee = getIntent();
		int startingImage = 0;
		if (callee.hasExtra(START_IMAGE_EXTRA)) {
			String startingImageFullPath = callee.getStringExtra(START_IMAGE_EXTRA);
			boolean found = false;
			for (ImageEntity entity : imageList) {
				if (entity.getFullNameUrl().equals(startingImageFullPath)) {
					found = true;
					break;
				}
				startingImage++;
			}
			if (!found) {
				startingImage = 0;
			}
		}

		return startingImage;
	}

	private void reload() {
		Log.d("IMAGE_VIEWER", "Reloading images in image viewer");
		String userId = UserProfileService.getInstance().getLoggedInUserIdString();
		String language = UserProfileService.getInstance().getLanguageString();
		DataService.getInstance().getImages(poiId, userId, language, new ImagesListener() {

			public void onError(String relativeUrl, JSONObject response) {}

			public void onAvailableImageList(List<ImageEntity> imageList) {
				loadFromList(imageList);
				// The adapter is set up first, then an empty list closes the viewer, so no item
				// lookup runs on an empty list.
				if (imageList.isEmpty()) {
					endActivity();
					return;
				}

				if(justCreated) {
					currentIndex = getIndexByExtraPath(imageList);
					justCreated = false;
				}

				// The page listener is set again on every load, since the pager has just received
				// a new adapter.
				pager.setOnPageSelectedListener(onPageChanged);
				updateHeader(currentIndex);

				setProfileData(adapter.getItemAt(currentIndex));
				pager.setCurrentItem(currentIndex);
			}
		});
	}

	/**
	 * Only the thumbnail load is posted to the image view's queue; the name and job text are set
	 * at once.
	 */
	private void setProfileData(final ImageEntity entity) {
		final ImageView profileImage = (ImageView)findViewById(R.id.profile_image);
		profileImage.post(new Runnable() {
			public void run() {	
				UserEntity user = entity.getUser();
				NavigliIoUtils.getImageLoaderInstance(null).displayImage(user.getThumb(), profileImage);
			}
		});

		TextView profileName = (TextView)findViewById(R.id.profile_name);
		profileName.setText(entity.getUser().getFullName());

		TextView profileJob = (TextView)findViewById(R.id.profile_job);
		profileJob.setText(entity.getUser().getJob());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The hardware back key goes through endActivity instead of the default handling, so the
		// result flag is set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			endActivity();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void endActivity() {
		// The launching intent is reused as the result, so the caller gets its own extras back
		// along with the flag.
		Intent result = getIntent();
		result.putExtra(HAS_REMOVED_IMAGE_EXTRA, hasDeletedImage);
		setResult(Activity.RESULT_OK, result);
		Utils.finishActivityWithTransition(this);
	}

	private void updateHeader(int index) {
		// The title is a one-based position over the total. For example, index 0 of 4 images reads
		// "1/4".
		header.title.setText(new StringBuilder().append(index + 1).append("/").append(adapter.getCount()).toString());

		// The delete icon is shown only when a user is logged in and that user's id equals the
		// image owner's id.
		int visibility = View.INVISIBLE;
		if(UserProfileService.getInstance().isAnyoneLogged()) {
			long userId = UserProfileService.getInstance().getLoggedInUserId();
			ImageEntity entity = adapter.getItemAt(index);
			UserEntity user = entity.getUser();
			if(user.getId() == userId) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.INVISIBLE;
			}
		}
		header.rightIcon.setVisibility(visibility);
	}

	private void showDeleteDialog() {
		final Dialog dialog = new Dialog(this);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.delete_image_dialog);

		dialog.findViewById(R.id.delete_image_dialog_positive).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				hasDeletedImage = true;

				// The target image is read from the pager's current page, not from currentIndex.
				ImageEntity entity = adapter.getItemAt(pager.getCurrentItem());
				String userId = UserProfileService.getInstance().getLoggedInUserIdString();

				// Steps the index back before the list reloads, so the viewer lands on the image
				// before the deleted one. For example, deleting index 3 gives 2, and deleting
				// index 0 stays at 0.
				currentIndex = Math.max(0, currentIndex -1);
				// All result callbacks are empty. Any change to the list reaches the viewer only
				// through the images-changed listener, which triggers reload.
				DataService.getInstance().removeImage(userId, poiId, entity.getFullName(), entity.getId(), new ImageDataListener() {
					public void onImageSaved(ImageEntity image) {}
					public void onImageRemoved(ImageEntity image) {}
					public void onError(String errorTitle, String errorMessage) {}
				});

				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.delete_image_dialog_negative).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
