/*
 * Finds the launcher activity by class name from the package's launch intent and builds it shown.
 * It lets background work post back for about three seconds, then walks the visible view tree for
 * texts. Finally it lays the window out at a fixed size and draws it into a bitmap saved as a PNG.
 */
package it.jalritix.navigli;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: `mvn test -Dtest=AppStart` starts the replacement server, has Robolectric
 * start the app as Android does (the Application of the manifest, then its launcher activity),
 * prints the texts that the screen shows and writes target/start.png. It asserts nothing.
 */
@RunWith(NavigliTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("Replacement server: " + System.getProperty("navigli.server"));
		// getLaunchIntentForPackage reads the launcher from the manifest, so this follows any
		// change of launcher activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		// Thirty rounds of idling plus 100 ms sleeps give background requests about three seconds
		// to post their results to the main thread.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + launcher.getSimpleName());
		printTexts(root);
		// The window is measured and laid out at exactly 480 by 800, so the image has the same
		// size on any host.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window: " + png.getAbsolutePath());
	}

	/**
	 * Skips any view that is not VISIBLE, together with its subtree. It prints the text of each
	 * non-empty TextView indented, and recurses into children in layout order.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
