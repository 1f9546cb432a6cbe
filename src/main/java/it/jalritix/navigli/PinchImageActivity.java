package it.jalritix.navigli;

import android.os.Bundle;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.jalritix.navigli.utils.NavigliIoUtils;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * Shows a POI image, zoomable, under the POI title. Extras: {@link Constants#EXTRA_POI_TITLE} and
 * {@link Constants#EXTRA_POI_IMAGE_PATH}, a URL or a local file path.
 */
public class PinchImageActivity extends BackListeningActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pinch_image);

		Bundle extras = getIntent().getExtras();
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(extras.getString(Constants.EXTRA_POI_TITLE));

		// A path without a scheme is a local file.
		String path = extras.getString(Constants.EXTRA_POI_IMAGE_PATH);
		if (ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.UNKNOWN)
			path = ImageDownloader.Scheme.FILE.wrap(path);
		ImageViewTouch image = (ImageViewTouch) findViewById(R.id.imageView);
		image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		NavigliIoUtils.getImageLoaderInstance(null).displayImage(path, image);
	}
}
