package it.jalritix.navigli.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.jalritix.navigli.Constants;
import it.jalritix.navigli.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Share dialog listing mail always, plus Twitter and Facebook only when their apps are installed.
 * setData must run before the dialog is first created; its data is saved with the fragment's
 * state, so a dialog recreated by Android (rotation, process restore) gets it back.
 */
public class CustomizableSharingDialogFragment extends DialogFragment {

	private static final String TAG = CustomizableSharingDialogFragment.class.getName();

	/**
	 * These are positions in R.array.share_array and the values startSharingIntent switches on;
	 * itemIndexes stores these, not list positions.
	 */
	private static final int INDEX_MAIL = 0;
	private static final int INDEX_TWITTER = 1;
	private static final int INDEX_FACEBOOK = 2;

	/**
	 * Not a package name; it is passed to Utils.getComponentName as the mail target, in the same
	 * way as the two package names below.
	 */
	private static final String APP_MAIL_NAME = "mail";
	private static final String APP_TWITTER_NAME = "com.twitter.android";
	private static final String APP_FACEBOOK_NAME = "com.facebook.katana";

	/**
	 * Set only by setData; onCreateDialog treats null as the sign that the data must be restored
	 * from saved state.
	 */
	private Context context;

	private String title;
	private String message;
	private String imageUri;
	private String facebookLink;
	private String link;
	private String latitude; 
	private String longitude; 

	// share index of each item shown in the dialog, by list position
	private List<Integer> itemIndexes = new ArrayList<Integer>();

	private DialogInterface.OnClickListener onItemClicked = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, final int which) {
			// which is the position in the shown list, so it can differ from the target constant:
			// when Twitter is not installed, position 1 maps to INDEX_FACEBOOK.
			final int index = itemIndexes.get(which);
			if (!Utils.isNullOrEmpty(imageUri)) {
				// Only http and https URIs are downloaded; the share then starts from the download
				// callback, using the path it reports.
				if (imageUri.startsWith("http:") || imageUri.startsWith("https:")) {
					DownloadFileAsync.DownloadFileAsyncEvent listener = new DownloadFileAsync.DownloadFileAsyncEvent() {

						@Override
						public void downloadFileCompleted(String destPath) {
							startSharingIntent(index, destPath);
						}
					};
					Utils.startDownloadTask(imageUri,context, listener);
				} else {
					// Any other non-empty value is treated as a local file path.
					startSharingIntent(index, "file://" + imageUri);
				}
			} else {
				startSharingIntent(index, null);
			}
		}

	};

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the fields are empty, so the array saved in onSaveInstanceState is read
		// back; its order matches setData's parameters.
		if (context == null && savedInstanceState != null) {
			String[] data = savedInstanceState.getStringArray(TAG);
			setData(getActivity(), data[0], data[1], data[2], data[3], data[4], data[5], data[6]);
		}
		AlertDialog.Builder builder = Utils.newAlertDialogBuilderInstance(getActivity());
		List<String> items = new ArrayList<String>();
		String[] itemsIds = context.getResources().getStringArray(R.array.share_array);

		// Cleared so that a dialog built again on the same fragment does not keep positions from
		// an earlier build.
		itemIndexes.clear();
		// Mail is always added first, so position 0 always maps to INDEX_MAIL.
		items.add(itemsIds[INDEX_MAIL]);
		itemIndexes.add(INDEX_MAIL);

		if (Utils.isPackageInstalled(APP_TWITTER_NAME, context)) {
			items.add(itemsIds[INDEX_TWITTER]);
			itemIndexes.add(INDEX_TWITTER);
		}

		if (Utils.isPackageInstalled(APP_FACEBOOK_NAME, context)) {
			items.add(itemsIds[INDEX_FACEBOOK]);
			itemIndexes.add(INDEX_FACEBOOK);
		}

		// The cancel button's listener is empty; pressing it just closes the dialog.
		builder.setTitle(R.string.share_title)
		.setItems(items.toArray(new String[items.size()]), onItemClicked)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved order must stay in step with the data[] indexes read in onCreateDialog;
		// imageUri may be saved as null.
		outState.putStringArray(TAG, new String[] { title, message, latitude, longitude, link, facebookLink, imageUri });
	}

	public void setData(Context context,String title, String message, String latitude, String longitude,String link,String facebookLink, String imageUri) {
		this.context=context;
		// Nulls become empty strings so that later replace, format and URL-encode calls receive
		// text; imageUri alone keeps null, which means no image.
		this.title = title == null ? "" : title;
		this.message = message == null ? "" : message;
		this.imageUri=imageUri;
		this.latitude = latitude == null ? "" : latitude;
		this.longitude = longitude == null ? "" : longitude;
		this.link = link == null ? "" : link;
		this.facebookLink = facebookLink == null ? "" : facebookLink;
	}

	private void startSharingIntent(int which, String imageUri) {
		Intent shareIntent = null;

		boolean hasImage = !Utils.isNullOrEmpty(imageUri);

		// A value without the file scheme, such as a bare path from the download callback, is
		// wrapped into a file URI; a value already prefixed is left as it is.
		if (hasImage && !ImageDownloader.Scheme.FILE.equals(ImageDownloader.Scheme.ofUri(imageUri))) {
			imageUri = ImageDownloader.Scheme.FILE.wrap(imageUri);
		}

		boolean available = true;
		// These are set together with the target below, so the alert shown after a failed lookup
		// names the right app.
		int alertTitleRes = 0;
		int alertMessageRes = 0;

		ComponentName componentName = null;

		String targetApp = null;

		try {
			switch (which) {
			case INDEX_MAIL:
				targetApp = APP_MAIL_NAME;
				alertTitleRes = R.string.share_mail_title;
				alertMessageRes = R.string.share_mail_message;
				shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getMailSubject( context));
				// The body is HTML rendered to a Spanned by getMailContent, so its links keep
				// their spans.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getMailContent( context));

				break;
			case INDEX_TWITTER:
				targetApp = APP_TWITTER_NAME;
				alertTitleRes = R.string.share_twitter_title;
				alertMessageRes = R.string.share_twitter_message;
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						getTwitterMessage(context,hasImage));
				break;
			case INDEX_FACEBOOK:
				targetApp = APP_FACEBOOK_NAME;
				alertTitleRes = R.string.share_facebook_title;
				alertMessageRes = R.string.share_facebook_message;
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, facebookLink);
				break;
			}

			if (hasImage && which != INDEX_FACEBOOK) { // Facebook is shared as text only
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
			} else {
				shareIntent.setType("text/plain");
			}

			// No matching component, or an ActivityNotFoundException below, leaves available
			// false, which shows this target's alert instead of launching.
			componentName = Utils.getComponentName(shareIntent, targetApp, context);

			available = (componentName != null);

		} catch (ActivityNotFoundException e) {
			available = false;
		}

		if (available) {
			// The explicit component sends the intent straight to the chosen app, with no chooser.
			shareIntent.setComponent(componentName);
			Utils.startActivityWithTransition(context, shareIntent);
		} else {
			Log.d(TAG, "No native app available for: " + which);

			Utils.showAlert(context, alertTitleRes, alertMessageRes);
		}
	}

	private String getTwitterMessage(Context context,boolean hasImage) {
		String poiTitle = title;
		// HTML in the description is reduced to plain text before the length is counted.
		String poiDescription = Html.fromHtml(this.message).toString();

		String format = context.getResources().getString(
				R.string.twitter_message_template);

		String message = String.format(format, poiTitle, poiDescription);

		// The limit is lower when an image is attached; over-long text keeps maxLength - 3
		// characters plus '...', e.g. with a limit of 140 it keeps 137 characters and ends at
		// exactly 140.
		int maxLength = hasImage ? Constants.TWITTER_MAX_CHARS_WITH_IMAGE : Constants.TWITTER_MAX_CHARS;

		if (message.length() > maxLength) {
			message = message.substring(0, maxLength - 3);
			message += "...";
		}

		return message;
	}

	private String getMailSubject(Context context) {
		String format = context.getResources().getString(
				R.string.mail_subject_prefix);

		return String.format(format, title);
	}

	/**
	 * Fills the #title, #body and #links placeholders of the current language's HTML template from
	 * assets; if the asset cannot be read, the body stays empty.
	 */
	private Spanned getMailContent(Context context) {
		String poiTitle = title;
		String poiDescription = message;
		String poiSiteLink = link;
		String poiLat = latitude;
		String poiLng = longitude;

		boolean isLocationAvailable = !Utils.isNullOrEmpty(poiLat) && !Utils.isNullOrEmpty(poiLng);
		boolean isPoiSiteLinkAvailable = !Utils.isNullOrEmpty(poiSiteLink);

		String mailMessage = "";


		InputStream is;
		try {
			is = context.getAssets().open("mail-template"+Utils.getLanguagePostFix()+".html");
			// The buffer is sized from available() and filled by a single read call.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// The bytes are decoded with the platform default charset.
			mailMessage=new String(buffer);
			mailMessage = mailMessage.replace("#title", poiTitle);
			mailMessage = mailMessage.replace("#body", poiDescription);

			StringBuffer stringBuffer = new StringBuffer();

			// The site link and the maps link are joined into one string for #links; when neither
			// is available, #links is replaced with nothing.
			if (isPoiSiteLinkAvailable) {
				stringBuffer.append("<a href='"
						+ poiSiteLink
						+ "'>"
						+ context.getResources().getString(
								R.string.mail_website_link_name) + "</a>");
			}

			// The maps query is "lat,lng+(title)", the title URL-encoded, so the marker is labelled with it; both
			// coordinates must be non-empty.
			if (isLocationAvailable) {
				stringBuffer
				.append("<a href='https://maps.google.com/maps?q="
						+ poiLat
						+ ","
						+ poiLng
						+ "+("
						+ URLEncoder.encode(poiTitle, "UTF-8")
						+ ")'>"
						+ context
						.getResources()
						.getString(
								R.string.mail_google_maps_link_name)
								+ "</a><br />");
			}

			mailMessage = mailMessage.replace("#links", stringBuffer.toString());

		} catch (IOException e) {
			e.printStackTrace();
		}
		             
		return Html.fromHtml(mailMessage);
	}
}
