/*
 * Feeds a list of ImageEntity objects to a grid as one ImageView per item, loading each thumbnail
 * asynchronously through Universal Image Loader with memory and disk caching. Each view is tagged
 * with its entity, and one shared click listener reads that tag and forwards the view and entity
 * to the ImageClickedListener set through setOnImageClicked.
 */
package it.jalritix.navigli.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.jalritix.navigli.R;
import it.jalritix.navigli.entities.ImageEntity;
import it.jalritix.navigli.utils.NavigliIoUtils;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    public interface ImageClickedListener {
        public void onClick(ImageView imageView, ImageEntity imageEntity);
    }

    private List<ImageEntity> imageEntities;
    private final Context mContext;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ImageClickedListener onImageClickedListener;

    public GalleryAdapter(Context context, List<ImageEntity> imageEntities) {
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        imageEntities = imageEntities == null ? new ArrayList<ImageEntity>() : imageEntities;
        imageLoader = NavigliIoUtils.getImageLoaderInstance(null);
        mContext = context;
        this.imageEntities = imageEntities;
        // resetViewBeforeLoading clears a recycled view's old picture, so it does not show the
        // previous item while the new thumbnail loads.
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisc(true).build();
    }


    @Override
    public int getCount() {
        return imageEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return imageEntities.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View conView, ViewGroup parent) {
        ImageView imageView;
        // A new view, full width and gallery_item_height tall, is made only when no recycled view
        // is offered; a recycled one keeps the size it was made with.
        if (conView == null) {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_height);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        } else {
            imageView = (ImageView) conView;
        }

        String uri = imageEntities.get(position).getThumbNameUrl();
        imageLoader.displayImage(uri, imageView, options);

        // Set on every bind because a recycled view may now stand for a different position, and
        // the click listener reads the entity from this tag.
        imageView.setTag(imageEntities.get(position));
        imageView.setOnClickListener(onClick);
        return imageView;
    }


    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ImageView imageView = (ImageView) v;
            // Clicks are dropped while no ImageClickedListener has been set.
            boolean isValid = (v != null && onImageClickedListener != null);
            if (isValid) {
                ImageEntity entity = (ImageEntity) imageView.getTag();
                onImageClickedListener.onClick(imageView, entity);
            }
        }

    };

    public void setOnImageClicked(ImageClickedListener onImageClicked) {
        this.onImageClickedListener = onImageClicked;
    }
}
