/*
 * Supplies one ImageView per drawable id in the array given at construction. The count is the
 * array length, each item is its id and each item id is its position. getView inflates image_item
 * only when no view is passed in for reuse, then just sets the image resource.
 */
package it.jalritix.navigli;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter of the home pictures that MainActivity's ViewFlow shows, one drawable id a view.
 */
public class ImageAdapter extends BaseAdapter {

	private Context context;
	private int[] ids;

	public ImageAdapter(Context context, int[] ids) {
		this.context = context;
		this.ids = ids;
	}

	@Override
	public int getCount() {
		return ids.length;
	}

	@Override
	public Object getItem(int position) {
		return ids[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view already holds its imgView child, so only a null convertView is inflated;
		// passing false leaves attaching it to the parent list.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.image_item, parent, false);
		((ImageView) convertView.findViewById(R.id.imgView)).setImageResource(ids[position]);
		return convertView;
	}
}
