/*
 * Static view helpers: inflating layouts, setting up WebViews, building javascript: URLs that pass
 * data to page functions, hiding the keyboard, running code after the first layout pass, making
 * part of a TextView clickable, and small header wrappers found by fixed ids.
 */
package it.jalritix.navigli.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import it.jalritix.navigli.R;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.GeolocationManager;
import it.jalritix.navigli.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class ViewUtils
{
	public static View inflateLayout(Context context, ViewGroup parent, int layoutResource)
	{
		// Attaches the inflated layout to parent; with attachToRoot true, LayoutInflater returns
		// parent itself, not the new view.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(layoutResource, parent, true);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "InlinedApi", "SetJavaScriptEnabled" })
	public static void setupWebView(WebView webView, WebViewClient client)
	{
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		if (Utils.isOverScrollSupported())
		{
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient());
	}
	
	public static String getPopulationJavascriptFunction(String function, String unencodedJson)
	{
		return getPopulationJavascriptFunction(function, unencodedJson, "normal");
	}

	/** It returns a Javascript call for the function set too with the data passed as the parameter. The JSON will be encoded with base64. */
	public static String getPopulationJavascriptFunction(String function, String unencodedJson, String type)
	{
		// Only populatePage gets type, placed before the coordinates: the result is
		// javascript:populatePage('<base64 json>','normal','<lat>','<lon>','<lang>','<user>'), and
		// any other function gets the same list without type. A null or empty user id becomes an
		// empty string.
		String json = Utils.encodeToBase64(unencodedJson);

		GeolocationManager locMan = GeolocationManager.getLocMan();
		GeoPoint locationOrDefault = locMan.getCurrentLocationOrDefault();

		String lang = UserProfileService.getInstance().getLanguageString();
		String userId = UserProfileService.getInstance().getLoggedInUserIdString();
		
		if (Utils.isNullOrEmpty(userId))
			userId = "";

		String javascript;
		
		if (function.equals("populatePage"))
			javascript =  buildJavascriptFunction(function, json, type, String.valueOf(locationOrDefault.getLatitude()), String.valueOf(locationOrDefault.getLongitude()), lang, userId);
		else
			javascript =  buildJavascriptFunction(function, json, String.valueOf(locationOrDefault.getLatitude()), String.valueOf(locationOrDefault.getLongitude()), lang, userId);

		return javascript;
	}

	/**
	 * Builds javascript:name('p1','p2',...) from each param's toString(), so params must be
	 * non-null; JSONObject and JSONArray params are base64-encoded first. For name f and params 1
	 * and x the result is javascript:f('1','x'); with no params it is javascript:f().
	 */
	public static String buildJavascriptFunction(String name, Object... params)
	{
		String jsFunction = "javascript:" + name + "(";
		for (Object param : params)
		{
			String stringParam = param.toString();

			if (param instanceof JSONObject) {
				stringParam = Utils.encodeToBase64(stringParam);
			}
			if (param instanceof JSONArray){
				stringParam = Utils.encodeToBase64(stringParam);
			}
			jsFunction += "'" + stringParam + "',";
		}
		// Drops the comma after the last quoted param; skipped when there are no params so that
		// the opening parenthesis stays.
		if (params.length > 0)
		{
			jsFunction = jsFunction.substring(0, jsFunction.length() - 1);
		}
		jsFunction += ")";

		return jsFunction;
	}

	
	public static void hideSoftInputFromWindow(Context context, Activity activity)
	{
		// Does nothing when the activity has no focused view, because the keyboard is hidden
		// through that view's window token.
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focused = activity.getCurrentFocus();
		
		if (focused != null)
			inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	}
	
	public static void hideSoftInputFromWindow(Context context, View from)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(from.getWindowToken(), 0);
	}
	
	public interface Action
	{
		void execute();
	}
	
	public static void executeWhenFullyLoaded(Activity activity, Action action)
	{
		View rootView = activity.getWindow().getDecorView(); 	// this is the top view of layout
		executeWhenFullyLoaded(rootView, action);
	}
	
	/** Execute an action only after all the dimensions of the view are set */
	public static void executeWhenFullyLoaded(final View rootView, final Action action)
	{
		// Waits for the next global layout pass of rootView. The listener removes itself before
		// running action, so action runs only once. removeOnGlobalLayoutListener exists from
		// JELLY_BEAN on, and older versions use the deprecated name.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
		    @SuppressLint("NewApi")
			@Override 
		    public void onGlobalLayout()
		    {
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
		    		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else
				{
					rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
		    	
		    	action.execute();
		    }
		});
	}
	
	public static TitleHeader getTitleHeader(Activity activity)
	{
		return new TitleHeader(activity);
	}
	
	/**
	 * Wraps the title, back button and placeholder views of a screen's header, found by fixed ids.
	 */
	public static class TitleHeader
	{
		public TextView	title;
		public View		leftIcon;
		public View		rightIcon;

		private TitleHeader(Activity activity)
		{
			this.title = (TextView) activity.findViewById(R.id.title);
			this.leftIcon = activity.findViewById(R.id.btnBack);
			this.rightIcon = activity.findViewById(R.id.placeHolder);
		}

		private TitleHeader(View view)
		{
			this.title = (TextView) view.findViewById(R.id.title);
			this.leftIcon = view.findViewById(R.id.btnBack);
			this.rightIcon = view.findViewById(R.id.placeHolder);
		}

		public void showRightIcon(boolean show)
		{
			// Uses INVISIBLE rather than GONE, so a hidden right icon keeps its space in the
			// header.
			int visibility = show ? View.VISIBLE : View.INVISIBLE;
			rightIcon.setVisibility(visibility);
		}

		public void setTitle(int resourceId)
		{
			title.setText(resourceId);
		}

		public void setTitle(String title)
		{
			this.title.setText(title);
		}

		public void setLeftIcon(int id)
		{
			leftIcon.setBackgroundResource(id);
		}

		public void setRightIcon(int id)
		{
			rightIcon.setBackgroundResource(id);
		}

		public void clearTitle()
		{
			title.setText("");
		}

		public static View.OnClickListener getDefaultLeftIconListener(final Activity activity)
		{
			return new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Utils.finishActivityWithTransition(activity);
				}
			};
		}
	}
	
	/**
	 * Turns the text from the first startChar to the first endChar into a link, and needs both
	 * markers to be present. Every marker is replaced by char 0 instead of being removed, so the
	 * length and both indexes stay valid. For "Read [terms]" with '[' and ']', start is 5 and end
	 * is 11, and the span covers 5 through 11, including the replaced markers.
	 */
	public static void makeLinkClickable(TextView textview, char startChar, char endChar, View.OnClickListener onLinkClicked) 
	{
		String text = textview.getText().toString();
		
		int start = text.indexOf(startChar);
		int end = text.indexOf(endChar);
		
		text = text.replace(startChar, (char)0);
		text = text.replace(endChar, (char)0);
		
		textview.setText(text);
		makeLinkClickable(textview, start, end, onLinkClicked);
	}
	
	public static void makeLinkClickable(TextView textview, int start, int end, final View.OnClickListener onLinkClicked) 
	{
		// LinkMovementMethod is what routes taps to the ClickableSpan.
		textview.setMovementMethod(LinkMovementMethod.getInstance());
		String text = textview.getText().toString();
		// Setting the text as SPANNABLE lets getText() be cast to Spannable below.
		textview.setText(text, TextView.BufferType.SPANNABLE);
		
		// A transparent highlight hides the tap highlight on the link.
		int transparentColor = textview.getResources().getColor(android.R.color.transparent);
		textview.setHighlightColor(transparentColor);
		
		Spannable mySpannable = (Spannable) textview.getText();
		ClickableSpan myClickableSpan = new ClickableSpan() 
		{
			@Override
			public void onClick(View widget) 
			{
				onLinkClicked.onClick(widget);
			}
		};

		// end is inclusive here, so end+1 is passed because setSpan's end is exclusive.
		mySpannable.setSpan(myClickableSpan, start, end+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public static SearchHeader getSearchHeader(Activity activity, FiltersView filtersView)
	{
		return new SearchHeader(activity, filtersView);
	}
	
	public static SwitchHeader getSwitchHeader(Activity activity)
	{
		return new SwitchHeader(activity);
	}
}
