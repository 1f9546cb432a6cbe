package it.jalritix.navigli.http;

import android.app.Activity;

import it.jalritix.navigli.Constants;
import it.jalritix.navigli.utils.Utils;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Entry of the legacy client: builds the web service URLs, runs them through OperationTask, which
 * hands the reply to DataManager, and holds the one HTTP client that RestClient uses.
 */
public class ServerManager {

	/**
	 * OperationTask runs on AsyncTask's serial executor, so requests through this client never
	 * overlap.
	 */
	private static DefaultHttpClient httpClient;

	public static synchronized HttpClient GetHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}

	/**
	 * Sends a GET to url and returns the body of a 200 reply, or null on any failure.
	 */
	public static String WSCall(String url) {
		RestClient restClient = new RestClient(url);
		try {
			restClient.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return restClient.getResponseCode() == HttpStatus.SC_OK ? restClient.getResponse() : null;
	}

	/**
	 * Requests SERVER_URL/operationName followed by the id: a POI id becomes a path segment
	 * ("Pois/42"), a group id is already a query ("Pois?group=navigli"), and a null id asks for the
	 * whole list ("Pois"). The reply reaches DataManager under tabName, together with the id.
	 */
	public static void serverRequest(Activity activity, String tabName, String operationName, String id, boolean showProgress) {
		String url = Constants.SERVER_URL + Constants.URL_SEPARATOR + operationName;
		if (!Utils.isNullOrEmpty(id)) {
			url += id.startsWith(Constants.GROUP_PARAM) ? id : Constants.URL_SEPARATOR + id;
		}
		new OperationTask(activity, tabName, id, showProgress).execute(url);
	}
}
