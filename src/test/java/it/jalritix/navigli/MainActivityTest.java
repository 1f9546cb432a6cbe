package it.jalritix.navigli;

import android.os.Looper;

import java.time.Duration;

import it.jalritix.navigli.views.ISideMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.taptwo.android.widget.ViewFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

	@Test
	public void homeShowsTheCarouselAndTogglesTheSideMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ViewFlow flow = (ViewFlow) activity.findViewById(R.id.viewflow);
		assertTrue(flow.getChildAt(0) instanceof android.widget.ImageView);
		ISideMenu menu = (ISideMenu) activity.findViewById(R.id.side_menu);
		assertFalse(menu.isOpen());
		activity.findViewById(R.id.menu_toggle).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(menu.isOpen());
		activity.findViewById(R.id.menu_toggle).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(menu.isOpen());
		assertEquals(activity.getString(R.string.main_title), activity.getTitle().toString());
	}
}
