/*
 * A side menu entry made of an icon and a label, inflated from a layout and set up either through
 * its setters or from the XML attributes text, src and imageBackground.
 */
package it.jalritix.navigli.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.jalritix.navigli.R;

public class SideMenuItem extends LinearLayout {

	private static final int DEFAULT_BG_COLOR = 0xFFFFCCFF;
	private ImageView image;
	private TextView text;

	public SideMenuItem(Context context) {
		super(context);
		initialize();
	}
	
	/**
	 * Attributes are read only in this constructor, after initialize has found the image and text
	 * views that the setters use.
	 */
	public SideMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
		handleAttributes(attrs);
	}
	
	public void setText(int textId) {
		this.text.setText(textId);
	}
	
	public void setText(String text) {
		this.text.setText(text);
	}
	
	public void setImage(int imageId) {
	    this.image.setImageResource(imageId);
	}
	
    public void setImageBackground(int color) {
        this.image.setBackgroundColor(color);
    }
	
	private void handleAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.SideMenuItem);
        String text = array.getString(R.styleable.SideMenuItem_text);
        // A missing text attribute gives an empty label.
        setText(text != null ? text : "");
        
        // -1 marks a missing src attribute, in which case no image is set.
        int imageId = array.getResourceId(R.styleable.SideMenuItem_src, -1);
        if (imageId != -1)
            setImage(imageId);
        
        // Without an imageBackground attribute, DEFAULT_BG_COLOR is applied.
        int bgColor = array.getColor(R.styleable.SideMenuItem_imageBackground, DEFAULT_BG_COLOR);
        setImageBackground(bgColor);
        // The TypedArray is released once all values are read.
        array.recycle();
	}

	private void initialize() {
		ViewUtils.inflateLayout(getContext(), this, R.layout.side_menu_item);
		this.image = (ImageView) findViewById(R.id.side_menu_item_image);
		this.text = (TextView) findViewById(R.id.side_menu_item_text);
	}
	
}
