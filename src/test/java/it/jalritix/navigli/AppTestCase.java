package it.jalritix.navigli;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: runs them on the replacement server, waits for the app's background
 * work, and clears the static state that the app keeps for its process, so that each test starts
 * as a new process does.
 */
@RunWith(NavigliTestRunner.class)
public abstract class AppTestCase {

	/** Runs the main looper until condition holds, while the app's requests and tasks run. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Builds an activity as Android starts it with intent, shown. */
	protected static <T extends Activity> T build(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	/** Waits for the activity that from starts and returns its intent. */
	protected static Intent started(final Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Waits for the activity that from starts, checks its class and builds it. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = started(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return build(type, intent);
	}

	protected static WebView web(Activity activity) {
		return (WebView) activity.findViewById(R.id.web_view);
	}

	/** Hands the page's client a url that the page sends; returns what the WebView was given last. */
	protected static String send(WebView web, String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Sends the app's requests to a closed port, until the returned params lose their proxy. */
	protected static HttpParams serverUnreachable() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		HttpParams params = ((AsyncHttpClient) get("it.jalritix.navigli.http.AsyncRestClient", "client")).getHttpClient().getParams();
		params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", socket.getLocalPort()));
		return params;
	}

	@After
	public void resetProcessState() throws Exception {
		set("it.jalritix.navigli.db.DBProvider", "dbProvider", null);
		set("it.jalritix.navigli.NavigliApplication", "lastUpdated", null);
		set("it.jalritix.navigli.NavigliApplication", "mPrefs", null);
		set("it.jalritix.navigli.NavigliApplication", "favoritesJson", new JSONArray());
		set("it.jalritix.navigli.NavigliApplication", "responseDictionary", null);
		set("it.jalritix.navigli.utils.GeolocationManager", "mbLocationManager", null);
		set("it.jalritix.navigli.utils.DownloadFileAsync", "isOutdated", false);
		set("it.jalritix.navigli.db.DataManager", "downloadPoisMode", false);
		for (String map : new String[] { "poisHashMap", "poisDistanceHashMap", "pathsHashMap", "saveContentAsyncTaskMap", "changedPathsHashMap" })
			((Map<?, ?>) get("it.jalritix.navigli.services.DataService", map)).clear();
		((Map<?, ?>) get("it.jalritix.navigli.services.NavigliService", "requestsMap")).clear();
	}

	private static Field field(String className, String name) throws Exception {
		Field f = Class.forName(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(String className, String name) throws Exception {
		return field(className, name).get(null);
	}

	private static void set(String className, String name, Object value) throws Exception {
		field(className, name).set(null, value);
	}
}
