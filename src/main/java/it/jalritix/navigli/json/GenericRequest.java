/*
 * Builds a request as the JSON tree {"req":{"dom","app","srv","op","header":{"body":{...}}}}. The
 * req, header and body fields are the very instances nested in that tree, so writing to getBody()
 * or getHeader() changes what this object serializes. Both constructors end in fillData, which
 * stamps fixed dom, app, srv and op values and links the three objects together.
 * checkBeforeSending prunes an empty body and header, so it belongs after all body writes.
 */
package it.jalritix.navigli.json;

import it.jalritix.navigli.exception.InputDataException;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericRequest extends JSONObject {

	private static final String TAG = GenericRequest.class.getName();

	public static final String KEY_REQ = "req";
	public static final String KEY_DOM = "dom";
	public static final String KEY_APP = "app";
	public static final String KEY_SRV = "srv";
	public static final String KEY_OP = "op";
	public static final String KEY_SID = "sid";
	public static final String KEY_HEADER = "header";
	public static final String KEY_HEADER_BODY = "body";

	public static final String VALUE_DOM = "ExampleDom";
	public static final String VALUE_APP = "ExampleDomApp";
	public static final String VALUE_SRV = "SRV_PLACEHOLDER";
	public static final String VALUE_OP = "OP_PLACEHOLDER";
	public static final String VALUE_SID = "SID_PLACEHOLDER";

	protected JSONObject req = null;
	protected JSONObject header = null;
	protected JSONObject body = null;

	public GenericRequest() {
		req = new JSONObject();
		header = new JSONObject();

		body = new JSONObject();

		fillData();

	}

	/**
	 * Throws JSONException when "req" or its "header" object is missing. A missing "body" gives an
	 * empty body.
	 */
	public GenericRequest(String jsonRequest) throws JSONException {
		super(jsonRequest);

		if (has(KEY_REQ))
			setReq(getJSONObject(KEY_REQ));
		else
			throw new JSONException("It is not possible to retrieve \""
					+ KEY_REQ + "\" key.");

		setHeader(getReq().getJSONObject(KEY_HEADER));
		setBody(getHeader().optJSONObject(KEY_HEADER_BODY));
		if (getBody() == null)
			setBody(new JSONObject());

		// Any dom, app, srv and op read from jsonRequest are overwritten here by the constants,
		// while the parsed header and body are kept.
		fillData();

	}

	private void fillData() {

		try {
			req.put(KEY_DOM, VALUE_DOM);
			req.put(KEY_APP, VALUE_APP);
			req.put(KEY_SRV, VALUE_SRV);
			req.put(KEY_OP, VALUE_OP);
			header.put(KEY_HEADER_BODY, body);
			req.put(KEY_HEADER, header);
			put(KEY_REQ, req);

		} catch (JSONException e) {

		}

	}

	public JSONObject getReq() {
		return req;
	}

	public void setReq(JSONObject request) {
		req = request;
	}

	public JSONObject getHeader() {
		return header;
	}

	public void setHeader(JSONObject header) {
		this.header = header;
	}

	public JSONObject getBody() {
		return body;
	}

	public void setBody(JSONObject body) {
		this.body = body;
	}

	/**
	 * An empty string is rejected, but a null sid passes the check; org.json's put removes a key
	 * when given null, so null clears any sid already set.
	 */
	public void setSID(String sid) throws InputDataException {
		if (sid != null && sid.equalsIgnoreCase(""))
			throw new InputDataException("Bad input data!");
		try {
			getReq().put(KEY_SID, sid);
		} catch (JSONException e) {

		}

	}

	/**
	 * Order matters: the body is removed first, so a header that held only an empty body is then
	 * empty itself and is removed from req too.
	 */
	public void checkBeforeSending() {

		if (getBody().length() <= 0) {

			try {

				getHeader().put("body", null);

			} catch (JSONException e) {

			}
		}

		if (getHeader().length() <= 0) {

			try {
				getReq().put(KEY_HEADER, null);
			} catch (JSONException e) {

			}
		}

	}

	/**
	 * Copies each entry into the existing body, replacing values for keys already there; a null
	 * value removes that key. The three re-puts relink body, header and req in case a setter or
	 * checkBeforeSending detached them.
	 */
	public void setBody(Map<String, String> params) throws InputDataException {

		if ((params == null) || (params.isEmpty()))
			throw new InputDataException("Bad input data!");

		try {
			Iterator<String> iterator = params.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();

				String value = params.get(key);

				getBody().put(key, value);
			}

			getHeader().put(KEY_HEADER_BODY, getBody());
			getReq().put(KEY_HEADER, getHeader());
			put(KEY_REQ, getReq());

		} catch (JSONException e) {

		}

	}

}
