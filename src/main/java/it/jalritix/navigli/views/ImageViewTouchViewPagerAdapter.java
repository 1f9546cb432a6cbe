/*
 * A ViewPager adapter that builds one zoomable ImageViewTouch per ImageEntity, loads its full-size
 * URL through the shared image loader, and when the pager drops a page removes the view, cancels
 * its pending load and disposes it. setImages must run before the pager queries the adapter,
 * because the list and display options stay null until then.
 */
package it.jalritix.navigli.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.jalritix.navigli.entities.ImageEntity;
import it.jalritix.navigli.utils.NavigliIoUtils;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.List;

public class ImageViewTouchViewPagerAdapter extends PagerAdapter {
	private Context context;
	private DisplayImageOptions displayOptions;
	private List<ImageEntity> entities;
	
	/**
	 * Display options scale images exactly, cache them on disk only, and decode to RGB_565, which
	 * uses 2 bytes per pixel instead of 4 for ARGB_8888.
	 */
	public void setImages(List<ImageEntity> entities) {
		this.entities = entities;
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.imageScaleType(ImageScaleType.EXACTLY);
		options.cacheInMemory(false);
		options.cacheOnDisc(true);
		options.bitmapConfig(Bitmap.Config.RGB_565);
		this.displayOptions = options.build();
	}
	
	public ImageViewTouchViewPagerAdapter(Context context) {
		this.context = context;
	}
	
	public ImageEntity getItemAt(int position) {
		return entities.get(position);
	}
	
	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the view itself, as returned by instantiateItem.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final String path = entities.get(position).getFullNameUrl();
		
		ImageViewTouch item = new ImageViewTouch(this.context);
		// The tag names the page by index, e.g. "image#3" for the fourth image.
		item.setTag("image#" + position);
		
		ImageLoader loader = NavigliIoUtils.getImageLoaderInstance(null);
		
		long start = System.currentTimeMillis();
		
		// The fit-to-screen mode is set before the image is requested so the loaded bitmap is
		// shown fitted.
		item.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		loader.displayImage(path, item, displayOptions);
		
		long stop = System.currentTimeMillis();
		
		Log.d("IMAGE_VIEWER", "Image load time: " + (stop-start) + " for path: " + path);
		
		container.addView(item);
		return item;
		
	}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
		ImageViewTouch image = (ImageViewTouch) object;
		container.removeView(image);
		ImageLoader loader = NavigliIoUtils.getImageLoaderInstance(null);
		// Cancelling the task keeps a pending load from landing on a view that has been removed,
		// before the view is disposed.
		loader.cancelDisplayTask(image);
		image.dispose();
    }
}
