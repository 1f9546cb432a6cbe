/*
 * Shows the images of one point of interest, whose id arrives in the POI_ID_EXTRA extra, as a grid
 * with the image count in the header title. Images are fetched asynchronously from the DataService
 * singleton, and each arrival replaces the grid's adapter; the same reload runs whenever
 * DataService reports a change, through a listener registered in onCreate and removed in
 * onDestroy. Tapping an image opens ImageViewerActivity, while the header's right icon offers
 * image import to logged-in users and a login prompt to others, with activity results routed back
 * to the import dialog.
 */
package it.jalritix.navigli.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import it.jalritix.navigli.BackListeningFragmentActivity;
import it.jalritix.navigli.ImageViewerActivity;
import it.jalritix.navigli.R;
import it.jalritix.navigli.entities.ImageEntity;
import it.jalritix.navigli.listeners.ContentChangedListener;
import it.jalritix.navigli.listeners.ImagesListener;
import it.jalritix.navigli.services.DataService;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.ImportImageDialog;
import it.jalritix.navigli.views.NeedLoginDialog;
import it.jalritix.navigli.views.ViewUtils;

import java.util.List;

import org.json.JSONObject;

public class GalleryActivity extends BackListeningFragmentActivity {
    // # constants
    private static final int IMAGE_VIEWER_REQUEST_CODE = 1;
    /**
     * Handed with PHOTO_IMAGE_REQUEST_CODE to ImportImageDialog, whose handleResult receives every
     * activity result of this screen.
     */
    private static final int GALLERY_IMAGE_REQUEST_CODE = 2;
    private static final int PHOTO_IMAGE_REQUEST_CODE = 3;
    
    public static final String POI_ID_EXTRA = "gallery_poi_id_extra";
    public static final String IMAGE_LIST_EXTRA = "image_list_extra";

    // # view component
    private ViewUtils.TitleHeader header;
    private GridView photoContainer;

    // # view support
    private GalleryAdapter galleryAdapter;
    private ImportImageDialog dialog;
    private NeedLoginDialog needLoginDialog;

    // # class data
    private String poiId;
    
    // # listeners
    private ContentChangedListener onImageChangedListener = new ContentChangedListener() {
        @Override
        public void onContentChanged() {
            reloadImages();
        }
    };

    /**
     * Opens the viewer on the tapped image, passing the POI id read again from the intent and the
     * image's full-size URL; these extras use literal keys, not constants.
     */
    private GalleryAdapter.ImageClickedListener onImageClicked = new GalleryAdapter.ImageClickedListener() {
        @Override
        public void onClick(ImageView imageView, ImageEntity imageEntity) {
            Intent intent = new Intent(GalleryActivity.this, ImageViewerActivity.class);
            intent.putExtra("image_poi_id_extra", getIntent().getStringExtra(POI_ID_EXTRA));
            intent.putExtra("start_image", imageEntity.getFullNameUrl());
            Utils.startActivityForResultWithTransition(GalleryActivity.this, intent, IMAGE_VIEWER_REQUEST_CODE);
        }
    };

    // # activity callback
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);

        this.photoContainer = (GridView) findViewById(R.id.photo_container);

        this.poiId = getIntent().getStringExtra(POI_ID_EXTRA);

        setupHeader();

        // Issued only after the grid and header exist, because the callback sets the grid's
        // adapter and writes the header title.
        reloadImages();

        this.dialog = new ImportImageDialog(this, GALLERY_IMAGE_REQUEST_CODE, PHOTO_IMAGE_REQUEST_CODE, this.poiId);
        this.needLoginDialog = new NeedLoginDialog(this);

        DataService.getInstance().addImagesChangedListener(onImageChangedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // DataService is a singleton, so without this removal it would keep the destroyed activity
        // reachable and keep reloading into its views.
        DataService.getInstance().removeImagesChangedListener(onImageChangedListener);
    }

    // # helpers

    private void reloadImages() {
        // prepare all the parameters
        Log.d("GALLERY", "Reloading images in gallery");
        String language = UserProfileService.getInstance().getLanguageString();
        String userId = UserProfileService.getInstance().getLoggedInUserIdString();
        
        DataService service = DataService.getInstance();
        // Errors are ignored, so a failed request leaves the grid with whatever an earlier load
        // put there, or empty on the first load.
        service.getImages(poiId, userId, language, new ImagesListener() {

            @Override
            public void onError(String relativeUrl, JSONObject response) {
                // not implemented
            }

            @Override
            public void onAvailableImageList(List<ImageEntity> imageList) {
                loadFromList(imageList);
            }
        });
    }

    private void loadFromList(List<ImageEntity> list) {
        // A new adapter is built for every load instead of refilling the old one, so the click
        // listener must be attached again each time.
        this.galleryAdapter = new GalleryAdapter(this, list);
        this.galleryAdapter.setOnImageClicked(onImageClicked);
        this.photoContainer.setAdapter(this.galleryAdapter);

        updateTitle();
    }

    private void setupHeader() {
        this.header = ViewUtils.getTitleHeader(this);
        this.header.leftIcon.setOnClickListener(ViewUtils.TitleHeader.getDefaultLeftIconListener(this));

        this.header.rightIcon.setBackgroundResource(R.drawable.v3_foto);
        this.header.showRightIcon(true);
        this.header.rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on each tap, so a user who logs in while the screen is open gets the
                // import dialog on the next tap.
                if (UserProfileService.getInstance().isAnyoneLogged())
                    dialog.show();
                else
                    needLoginDialog.show();
            }
        });
    }

    private void updateTitle() {
        String title = getResources().getString(R.string.gallery_title);
        int count = this.galleryAdapter.getCount();
        // gallery_title is used as a format string with the count as its only argument; with 12
        // images its placeholder becomes 12.
        title = String.format(title, count);
        this.header.title.setText(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including the image viewer's, goes to the import dialog before the
        // superclass sees it.
        this.dialog.handleResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }
}
