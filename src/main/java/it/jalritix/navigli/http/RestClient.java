/*
 * Sends one GET or POST request through the shared client from ServerManager and keeps the status
 * code, reason phrase and body text for the caller to read afterwards. Callers add query
 * parameters and headers, optionally set a POST body, then call Execute and read the results
 * through the getters. Parameters become a URL-encoded query string for both methods. When a 302
 * response carries a Set-Cookie header containing the logged-off session marker, the
 * session-expired flag is set, and nothing in this class clears it again.
 */
package it.jalritix.navigli.http;

import android.webkit.CookieManager;

import it.jalritix.navigli.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class RestClient	{

	/**
	 * Set only inside executeRequest, on a 302 response, and never reset, so one expired-session
	 * reply marks this object for good.
	 */
	private Boolean isSessionExpired = false;
	public Boolean GetIsSessionExpired()
	{
		return isSessionExpired;
	}

	public enum RequestMethod
	{
		GET,
		POST
	}

	/**
	 * Stays null when a response has no entity, and keeps the previous body if Execute runs again
	 * on the same object and the new response has no entity.
	 */
	private String response;
	private String message;
	public String getResponse() {
		return response;
	}
	public String getErrorMessage() {
		return message;
	}

	private int responseCode;
	public int getResponseCode() {
		return responseCode;
	}

	private String url;

	private ArrayList <NameValuePair> params;
	private ArrayList <NameValuePair> headers;

	public RestClient(String url)
	{
		this.url = url;
		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();
	}

	public void AddParam(String name, String value)
	{
		params.add(new BasicNameValuePair(name, value));
	}

	public void AddHeader(String name, String value)
	{
		headers.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Builds the query string once for either method, e.g. params a="x y" and b="1" give
	 * "?a=x+y&b=1"; values are URL-encoded as UTF-8 but names are appended unchanged.
	 */
	public void Execute(RequestMethod method) throws Exception
	{
		String combinedParams = "";
        if(!params.isEmpty()){
            combinedParams += "?";
            for(NameValuePair p : params)
            {
                String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
                // A length above 1 means at least one pair already follows the "?", so this pair
                // needs an "&" separator.
                if(combinedParams.length() > 1)
                {
                    combinedParams  +=  "&" + paramString;
                }
                else
                {
                    combinedParams += paramString;
                }
            }
        }

		switch(method) {
			case GET:
			{
				HttpGet request = new HttpGet(url + combinedParams);

				//add headers
				for(NameValuePair h : headers)
				{
					request.addHeader(h.getName(), h.getValue());
				}

				executeRequest(request, url);
				break;
			}
			case POST:
			{
				HttpPost request = new HttpPost(url + combinedParams);

				//add headers
				for(NameValuePair h : headers)
				{
					request.addHeader(h.getName(), h.getValue());
				}

				// The body is sent only for POST; a request string set before a GET is ignored.
				if(requestString != null){
					request.setEntity(new ByteArrayEntity(requestString.getBytes("UTF-8")));
				}

				//disable redirects
				HttpParams httpParameters = new BasicHttpParams();
				// With redirect handling off, a 302 reaches executeRequest unchanged so its
				// Set-Cookie headers can be checked; GET keeps the client's default handling.
				httpParameters.setParameter("http.protocol.handle-redirects", false);
				request.setParams(httpParameters);

				executeRequest(request, url);
				break;
			}
		}
	}

	private void executeRequest(HttpUriRequest request, String url) throws IOException
	{
		// The cast below assumes the shared client is a DefaultHttpClient; any other type throws
		// ClassCastException.
		HttpClient client = ServerManager.GetHttpClient();

		final List<Cookie> cookies = ((DefaultHttpClient) client).getCookieStore().getCookies();
		for (int i = 0; i < cookies.size(); i++) {
		}
		
        CookieManager.getInstance();
        
		try
		{
            
			HttpResponse httpResponse = client.execute(request);
			
			responseCode = httpResponse.getStatusLine().getStatusCode();
			message = httpResponse.getStatusLine().getReasonPhrase();

			// Only a 302 is inspected; each Set-Cookie header is searched for the marker, and one
			// match is enough to set the flag.
			if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY)
			{
				Header[] headers = httpResponse.getAllHeaders();
				for(Header h : headers) {
					if (h.getName().equalsIgnoreCase("Set-Cookie"))
					{
						String value = h.getValue();
						int index = value.indexOf("SMSESSION=LOGGEDOFF");
						if(index>=0) {
							isSessionExpired = true;
						}
					}					
				}
			}

			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
              
				InputStream instream = entity.getContent();
				// Reads the whole body into a string before closing the stream.
				response = Utils.convertStreamToString(instream);
                
				// Closing the input stream will trigger connection release
				instream.close();
			}

		} catch (ClientProtocolException e)  {
			// Status code and message may already be set when reading the body fails; the
			// exception is printed and rethrown to the caller of Execute.
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private String requestString;
	/**
	 * Sets the text sent as the POST body
	 * @param req the body text
	 */
	public void setRequestString(String req){
		requestString = req;
	}
	
	public String getRequestString(){
		return requestString;
	}
    
}
