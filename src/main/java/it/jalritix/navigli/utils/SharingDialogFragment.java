package it.jalritix.navigli.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import it.jalritix.navigli.Constants;
import it.jalritix.navigli.NavigliApplication;
import it.jalritix.navigli.R;
import it.jalritix.navigli.json.GenericResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

/**
 * A dialog the user will see when selecting Share button in the ActionBar:
 * the user can choose what app use for performing the share of the content
 * 
 *
 */
public class SharingDialogFragment extends DialogFragment {

	// The activity, kept for startSharingIntent, which may run after a download, once the dialog
	// has closed and the fragment is detached.
	private Context context;

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    context = getActivity();
	    // The clicked index is passed unchanged to startSharingIntent, so the items are listed in
	    // the order of its cases: 0 Twitter, 1 mail (share_array holds them at 1 and 0).
	    AlertDialog.Builder builder = Utils.newAlertDialogBuilderInstance(getActivity());
	    String[] share = getResources().getStringArray(R.array.share_array);
	    builder.setTitle(R.string.share_title)
	           .setItems(new String[] { share[1], share[0] }, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, final int which) {
	            	   // Sharing uses the response cached under "mobile-template"; if there is
	            	   // none, the click does nothing.
	            	   GenericResponse poiContent = NavigliApplication.getResponse("mobile-template");
	            	   if(poiContent!=null) {
	            		   
	            		   String imageUri = poiContent.getPoiImagePath();
	            		   
	            		   // check if the image to be shared is local or needs to be downloaded
	            		   if(!Utils.isNullOrEmpty(imageUri)) {
	            			   // not local
	            			   if(imageUri.startsWith("http:") || imageUri.startsWith("https:")) {
	            				   DownloadFileAsync.DownloadFileAsyncEvent downloadListener = 
										new DownloadFileAsync.DownloadFileAsyncEvent() {
									
									@Override
									public void downloadFileCompleted(final String destPath) {
										// Runs after the download completes, so sharing starts
										// only once the file exists. destPath is used unchanged.
										startSharingIntent(which, destPath);
									}
								};
	            				// perform the download of the image
	            				Utils.startDownloadTask(imageUri, SharingDialogFragment.this.getActivity(), downloadListener);
	            			   } else {
	            				   // image is already local
	            				   startSharingIntent(which, "file://"+imageUri);
	            			   }
	            		   } else {
	            			   // start an intent without image
	            			   startSharingIntent(which, null);
	            		   }
	            	   }
	            	   
	               }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               // Does nothing; the dialog just closes.
	               public void onClick(DialogInterface dialog, int id) {
	               }
	           });
	    return builder.create();
	}
	
	/**
	 * Start the sharing intent for the selected item (0: Twitter, 1: Mail), attaching the image when imageUri is not empty
	 * 
	 * @param which the selected item
	 * @param imageUri the uri of the image to be shared, may be null
	 */
	private void startSharingIntent(final int which, String imageUri) {
		// An image is attached only when imageUri is non-empty.
		boolean isImageThumbnailAvailable = Utils.isNullOrEmpty(imageUri) ? false : true;
		switch (which) {
			case 0:
				// I use a try/catch block in case Twitter is not installed
				Intent intentMimicTwitterForAPI15;
				final String twitterMessage; 
				intentMimicTwitterForAPI15 = new Intent(Intent.ACTION_SEND);
				twitterMessage = getTwitterMessage(context, isImageThumbnailAvailable);
				try {
					intentMimicTwitterForAPI15 = new Intent(android.content.Intent.ACTION_SEND);
					intentMimicTwitterForAPI15.putExtra(Intent.EXTRA_TEXT, twitterMessage);
					if(isImageThumbnailAvailable) {
						intentMimicTwitterForAPI15.setType("image/*");
						intentMimicTwitterForAPI15.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(imageUri));
					} else {
						intentMimicTwitterForAPI15.setType("text/plain");
					}

					boolean isNative = false;
					PackageManager pm = context.getPackageManager();
					// Only an activity whose class name contains "com.twitter.android" is
					// launched, and only the first one found. No other share target is offered.
					List<ResolveInfo> activityList = pm.queryIntentActivities(intentMimicTwitterForAPI15, 0);
					final int len = activityList.size();
					for (int i = 0; i < len; i++) {
						ResolveInfo app = activityList.get(i);
						if (app.activityInfo.name.contains("com.twitter.android") ) {
							ActivityInfo activity = app.activityInfo;
							ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);

							// NEW_TASK starts the target in its own task rather than on top of
							// this activity.
							intentMimicTwitterForAPI15.addCategory(Intent.CATEGORY_LAUNCHER);
							intentMimicTwitterForAPI15.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							intentMimicTwitterForAPI15.setComponent(name);
							context.startActivity(intentMimicTwitterForAPI15);

							isNative = true;
							break;
						}
					}
					// When no activity matched, the alert is shown instead of a chooser.
					if (isNative == false) {
						Log.i("sharer", "no twitter native");
						String alertTitle = context.getResources().getString(R.string.share_twitter_title);
						String alertMessage = context.getResources().getString(R.string.share_twitter_message);
						Utils.showAlert(context, alertTitle, alertMessage);
					}
				} catch (ActivityNotFoundException e) {
					//	twitter app not installed
					Log.i("sharer", "no twitter native", e);
					String alertTitle = context.getResources().getString(R.string.share_twitter_title);
					String alertMessage = context.getResources().getString(R.string.share_twitter_message);
					Utils.showAlert(context, alertTitle, alertMessage);
				}
				break;
			case 1:
				// for mail selection, the method is the following one
				Intent mailIntentMimicAPI15 = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
				final String subject = getMailSubject(context);
				final Spanned emailContent = getMailContent(context);
				mailIntentMimicAPI15.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				mailIntentMimicAPI15.putExtra(Intent.EXTRA_TEXT, emailContent);
				if(isImageThumbnailAvailable) {
					mailIntentMimicAPI15.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(imageUri));
				}
				// The type is image/jpeg even without an attachment, so only activities accepting
				// image/jpeg are candidates.
				mailIntentMimicAPI15.setType("image/jpeg");

				try {
					// look for an installed activity whose name contains "mail"
					boolean isNative = false;
					PackageManager pm = context.getPackageManager();
					List<ResolveInfo> activityList = pm.queryIntentActivities(mailIntentMimicAPI15, 0);
					final int len = activityList.size();
					for (int i = 0; i < len; i++) {
						ResolveInfo app = activityList.get(i);
						// The first activity whose class name contains lowercase "mail" is
						// launched; the match is case-sensitive.
						if (app.activityInfo.name.contains("mail")) {
							ActivityInfo activity = app.activityInfo;
							ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

							mailIntentMimicAPI15.setComponent(name);
							context.startActivity(mailIntentMimicAPI15);

							isNative=true;
							break;
						}
					}

					if (isNative == false) {
						Log.i("sharer", "no mail native");
						String alertTitle = context.getResources().getString(R.string.share_mail_title);
						String alertMessage = context.getResources().getString(R.string.share_mail_message);
						Utils.showAlert(context, alertTitle, alertMessage);
					}
				} catch (ActivityNotFoundException e) {
					Log.i("sharer", "no mail native");
					String alertTitle = context.getResources().getString(R.string.share_mail_title);
					String alertMessage = context.getResources().getString(R.string.share_mail_message);
					Utils.showAlert(context, alertTitle, alertMessage);
				}
				break;
			// Third item: no action.
			case 2:
				break;
		}
	}

	/**
	 * Called whenever the user selects Twitter as the app to be used for sharing: the message is cut
	 * to a shorter length when an image is attached
	 * 
	 * @param context
	 * @param isImageThumbnailAvailable
	 * @return
	 */
	private String getTwitterMessage(Context context, boolean isImageThumbnailAvailable) {
		String poiTitle = "";
		String poiDescription = "";
		GenericResponse poiContent = NavigliApplication.getResponse("mobile-template");
		if(poiContent != null) {
			poiTitle = poiContent.getPoiTitle();
			if(!Utils.isNullOrEmpty(poiTitle))
				poiTitle = poiTitle.trim();
			// A null title or description is rendered as "null" by String.format.
			poiDescription = poiContent.getFirstSectionContent();
		}
		String twitterMessage = 
				String.format(context.getResources().getString(
						R.string.twitter_message_template), 
						poiTitle, poiDescription);
		// cut tweet when message is over the limit
		final int limit = (isImageThumbnailAvailable) ? Constants.TWITTER_MAX_CHARS_WITH_IMAGE : Constants.TWITTER_MAX_CHARS;
		if (twitterMessage.length() > limit) {
			twitterMessage = twitterMessage.substring(0, limit-3);
			twitterMessage += "...";
		}
		return twitterMessage;
	}
	
	/**
	 * Called whenever the user selects Mail as the app to be used for sharing
	 * @param context
	 * @return
	 */
	private String getMailSubject(Context context) {
		String poiTitle = "";
		GenericResponse poiContent = NavigliApplication.getResponse("mobile-template");
		if(poiContent != null) {
			poiTitle = poiContent.getPoiTitle();
		}
		// A null title is formatted as the text "null".
		return String.format(context.getResources().getString(
				R.string.mail_subject_prefix), 
				poiTitle);
	}

	/**
	 * Called whenever the user selects Mail as the app to be used for sharing
	 * Return the Spanned object which contains the html to be set by app in the mail's body
	 * 
	 * @param context
	 * @return
	 */
	private Spanned getMailContent(Context context) {
		String poiTitle = "";
		String poiDescription = "";
		String poiSiteLink = "";
		String poiLat = "";
		String poiLng = "";
		GenericResponse poiContent = NavigliApplication.getResponse("mobile-template");
		if(poiContent != null) {
			poiTitle = poiContent.getPoiTitle();
			if(poiTitle == null)
				poiTitle = "";
			poiDescription = poiContent.getFirstSectionContent();
			
			poiLat = poiContent.getPoiContentField("latitude");
			poiLng = poiContent.getPoiContentField("longitude");
			poiSiteLink = poiContent.getWebSiteUrl();
		}
		final boolean isLocationAvailable = (!Utils.isNullOrEmpty(poiLat) && !Utils.isNullOrEmpty(poiLng));
		final boolean isPoiSiteLinkAvailable = (Utils.isNullOrEmpty(poiSiteLink)) ? false : true;
		
		String mailMessage = "";
		try {
			final AssetManager am = context.getAssets();
			// The asset name depends on the language postfix. If no such asset exists, IOException
			// leaves the body empty.
			InputStream is = am.open("mail-template"+Utils.getLanguagePostFix()+".html");
			// The whole asset is read with one read() into a buffer sized by available(). The
			// bytes are decoded with the platform default charset, UTF-8 on Android.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			mailMessage = new String(buffer);
			
			// now, replace place holder #title with the current poi title
			mailMessage = mailMessage.replace("#title", poiTitle);
			// now, replace place holder #body with the current poi description
			mailMessage = mailMessage.replace("#body", poiDescription);

			// now, replace place holder #links depending on wheter there are both the URLs or only one of them 
			final StringBuffer sb = new StringBuffer();
			// The website link comes first, then the maps link, which ends with a line break. The
			// maps query has the form "q=<lat>,<lng>+(<title>)", the title URL-encoded.
			if(isLocationAvailable || isPoiSiteLinkAvailable) {
				if(isPoiSiteLinkAvailable) {
					sb.append(new StringBuilder("<a href='").append(poiSiteLink)
							.append("'>").append(context.getResources().getString(R.string.mail_website_link_name)).append("</a>").toString());
				}
				if(isLocationAvailable) {
					sb.append(new StringBuilder("<a href='https://maps.google.com/maps?q=").append(poiLat)
							.append(",").append(poiLng).append("+(").append(URLEncoder.encode(poiTitle, "UTF-8")).append(")'>").
							append(context.getResources().getString(R.string.mail_google_maps_link_name)).append("</a><br />").toString());
				}
			}
			
			// Always replaced, so the placeholder is removed even when there are no links.
			mailMessage = mailMessage.replace("#links", sb.toString());
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The HTML is converted to a Spanned, which is what EXTRA_TEXT receives.
		return Html.fromHtml(mailMessage);
	}
}
