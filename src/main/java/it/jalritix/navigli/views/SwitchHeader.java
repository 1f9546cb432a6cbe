/*
 * Wraps the two-button radio switch in an activity's header, turning the checked button id into
 * Left or Right and passing it to an optional listener. setSwitchItemChecked drives the same
 * group, so the listener also hears about those changes when the check actually changes.
 */
package it.jalritix.navigli.views;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.jalritix.navigli.R;

public class SwitchHeader
{
	private RadioGroup	radioGroup;

	private OnCheckedChangedListener externalCheckedListener;
	
	private RadioGroup.OnCheckedChangeListener onCheckChanged = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// Any id other than the left button counts as Right, including the -1 that RadioGroup
			// reports when the check is cleared.
			boolean isLeftChecked = checkedId == R.id.index_header_switch_left;
			
			SwitchItem item = isLeftChecked ? SwitchItem.Left : SwitchItem.Right;
			
			if (externalCheckedListener != null)
				externalCheckedListener.onCheckedChanged(item);
		}
	};
	
	public enum SwitchItem
	{
		Left, Right;
	}
	
	public interface OnCheckedChangedListener
	{
		void onCheckedChanged(SwitchItem item);
	}
	
	public View	leftIcon;
	
	/**
	 * Must run after the activity's layout is set, because the header views are looked up by fixed
	 * ids.
	 */
	public SwitchHeader(Activity activity)
	{
		this.leftIcon = activity.findViewById(R.id.index_header_left_icon);
		this.radioGroup = (RadioGroup) activity.findViewById(R.id.index_header_switch);
		this.radioGroup.setOnCheckedChangeListener(onCheckChanged);
	}

	public void setSwitchItemChecked(SwitchItem item)
	{
		// Anything but Left, null included, checks the right button.
		if (item == SwitchItem.Left)
		{
			radioGroup.check(R.id.index_header_switch_left);
		}
		else
		{
			radioGroup.check(R.id.index_header_switch_right);
		}
	}
	
	public void setOnCheckedChangedListener(OnCheckedChangedListener externalCheckedListener)
	{
		this.externalCheckedListener = externalCheckedListener;
	}
	
	public void setLeftSwitchTextResource(final int resource)
	{
		setText(R.id.index_header_switch_left, resource);
	}
	
	public void setRightSwitchTextResource(final int resource)
	{
		setText(R.id.index_header_switch_right, resource);
	}
	
	private void setText(final int buttonResource, final int textResource)
	{
		RadioButton button = (RadioButton) radioGroup.findViewById(buttonResource);
		button.setText(textResource);
	}
}
