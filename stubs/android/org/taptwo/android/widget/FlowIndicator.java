/*
 * Stand-in for ViewFlow's org.taptwo.android.widget.FlowIndicator, which no reachable registry
 * serves. Written from its callers (MainActivity, ViewFlow): what a ViewFlow tells its indicator.
 */
package org.taptwo.android.widget;

public interface FlowIndicator {

	/** The flow now shows the view at position, of count. */
	void onSwitched(int position, int count);
}
