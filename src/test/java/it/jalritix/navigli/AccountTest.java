/*
 * Drives the account flows through the real activities against the replacement server. The tests
 * type into fields and perform clicks. They then check the visibility of the side menu's logged
 * and unlogged parts, the alert messages from server replies, and whether the next POI list
 * request carries a userId. alertAfter must be given the alert taken before the click, so that an
 * older alert cannot match. nextPoisRequest reads the request from the log after running out the
 * home's timeout.
 */
package it.jalritix.navigli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import it.jalritix.navigli.services.UserProfileService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, logout, forgot password, register, info and privacy through the side menu. */
public class AccountTest extends AppTestCase {

	/**
	 * Sets the text in one step, as these tests need only the field's final value; an id absent
	 * from a's layout gives a NullPointerException.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Waits until the latest alert differs from before and is not a ProgressDialog. A progress
	 * dialog shown while the request runs is skipped, so the alert returned is the one raised by
	 * the reply.
	 */
	private static AlertDialog alertAfter(final AlertDialog before) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Logs in the fixed test user from the home's login fields; these tests use darsena14 as the
	 * accepted password and wrong as a rejected one.
	 */
	private static void login(IndexActivity home, String password) {
		type(home, R.id.login_email, "mario.rossi@example.com");
		type(home, R.id.login_password, password);
		home.findViewById(R.id.login_enter).performClick();
	}

	/** Runs out the home page's location timeout and returns the POI list request that follows. */
	private static String nextPoisRequest() throws Exception {
		// Clearing the log first keeps a request logged before this call from being taken as the
		// answer.
		ShadowLog.clear();
		// Advancing the main looper's clock by 11 seconds fires the delayed callbacks due by then,
		// without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// A one-element array lets the lambda store the match, since the locals a lambda captures
		// must be effectively final.
		final String[] found = new String[1];
		waitFor(() -> {
			// The whole log is scanned on each poll, so the last line holding "/Pois?", the query
			// form of the list address, is the one kept.
			for (ShadowLog.LogItem item : ShadowLog.getLogs())
				if (item.msg != null && item.msg.contains("/Pois?")) found[0] = item.msg;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void loginShowsTheUserInTheMenuAndIsKept() throws Exception {
		final IndexActivity home = build(IndexActivity.class, null);
		login(home, "darsena14");
		// the reply comes while the main thread is busy, and a garbage collection runs before it is taken
		Thread.sleep(1000);
		System.gc();
		// The logged part shows only once the login reply has been handled, so the checks below
		// run on the finished state.
		waitFor(() -> home.findViewById(R.id.side_menu_logged).getVisibility() == View.VISIBLE);
		// the password goes in the request's body: no address, and so no log line, holds it
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertTrue(item.msg == null || !item.msg.contains("darsena14"));
		assertEquals(View.GONE, home.findViewById(R.id.side_menu_unlogged).getVisibility());
		assertEquals("Mario Rossi", ((TextView) home.findViewById(R.id.side_menu_logged_name)).getText().toString());
		final ImageView picture = (ImageView) home.findViewById(R.id.side_menu_logged_image);
		// The picture arrives asynchronously after the name, so its drawable is polled instead of
		// asserted at once.
		waitFor(() -> picture.getDrawable() != null);
		// The logged user's id, 1 on the replacement server, is added to the POI list query.
		assertTrue(nextPoisRequest().contains("userId=1"));
		// A second IndexActivity in the same test shows the name without a new login, so the login
		// outlives the activity that made it.
		IndexActivity restarted = build(IndexActivity.class, null);
		assertEquals("Mario Rossi", ((TextView) restarted.findViewById(R.id.side_menu_logged_name)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsTheServerErrorAndStaysLoggedOut() throws Exception {
		final IndexActivity home = build(IndexActivity.class, null);
		// The alert from before the click is kept so that alertAfter returns only an alert raised
		// by this login.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		login(home, "wrong");
		assertEquals("Password errata", shadowOf(alertAfter(before)).getMessage().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.side_menu_unlogged).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.side_menu_logged).getVisibility());
		// A rejected login leaves no user stored in the profile service.
		assertEquals(null, UserProfileService.getInstance().getLoggedInUser());
	}

	@Test
	public void loginOfflineShowsTheDefaultErrorAndStaysLoggedOut() throws Exception {
		IndexActivity home = build(IndexActivity.class, null);
		// With no active network the login fails, and the alert shows the default error string
		// instead of a server message.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		login(home, "darsena14");
		assertEquals(home.getString(R.string.err_message_default), shadowOf(alertAfter(before)).getMessage().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.side_menu_unlogged).getVisibility());
	}

	@Test
	public void logoutShowsTheLoggedOutMenuAndReloadsHome() throws Exception {
		final IndexActivity home = build(IndexActivity.class, null);
		login(home, "darsena14");
		waitFor(() -> home.findViewById(R.id.side_menu_logged).getVisibility() == View.VISIBLE);
		// Logout takes effect at once, so the checks below need no waiting.
		home.findViewById(R.id.side_menu_logout).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.side_menu_unlogged).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.side_menu_logged).getVisibility());
		// The logout item is hidden as INVISIBLE, which keeps its space, and not as GONE.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.side_menu_logout).getVisibility());
		// After logout the next POI list request carries no userId parameter at all.
		assertTrue(!nextPoisRequest().contains("userId"));
	}

	@Test
	public void needHelpSendsThePasswordOrShowsTheServerError() throws Exception {
		IndexActivity home = build(IndexActivity.class, null);
		home.findViewById(R.id.login_need_help).performClick();
		final NeedHelpActivity help = next(home, NeedHelpActivity.class);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		type(help, R.id.need_help_insert_e_mail, "nobody@example.com");
		help.findViewById(R.id.need_help_send_password).performClick();
		// An unregistered address gets the server's message, and the check-email note stays GONE.
		assertEquals("Email non registrata", shadowOf(alertAfter(before)).getMessage().toString());
		assertEquals(View.GONE, help.findViewById(R.id.need_help_check_email_message).getVisibility());
		// The same screen is reused for a second try, this time with a registered address.
		type(help, R.id.need_help_insert_e_mail, "mario.rossi@example.com");
		help.findViewById(R.id.need_help_send_password).performClick();
		waitFor(() -> help.findViewById(R.id.need_help_check_email_message).getVisibility() == View.VISIBLE);
		help.findViewById(R.id.need_help_register).performClick();
		next(help, RegisterActivity.class);
	}

	@Test
	public void registerFromTheNeedLoginDialogLogsInAndGoesHome() throws Exception {
		IndexActivity home = build(IndexActivity.class, null);
		// This menu item needs a user, so a logged-out click raises the need-login dialog instead
		// of opening the page.
		home.findViewById(R.id.side_menu_miei_percorsi).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.need_login_dialog_title), shadowOf(dialog).getTitle().toString());
		// The negative button leads to registration; the looper is idled so that the activity
		// start posted by its handler runs.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RegisterActivity register = next(home, RegisterActivity.class);
		type(register, R.id.register_name, "Luisa");
		type(register, R.id.register_surname, "Bianchi");
		type(register, R.id.register_email, "luisa.register@example.com");
		type(register, R.id.register_password, "alzaia");
		type(register, R.id.register_repeat_password, "alzaia");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		register.findViewById(R.id.register_button).performClick();
		AlertDialog success = alertAfter(before);
		assertEquals(register.getString(R.string.success_title_register), shadowOf(success).getTitle().toString());
		// A successful registration also logs the new user in, under the name typed above.
		assertEquals("Luisa Bianchi", UserProfileService.getInstance().getLoggedInUser().getFullName());
		// Dismissing the success alert and idling the looper lets the register screen start the
		// home.
		success.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		next(register, IndexActivity.class);
		// A second click with the same fields, still on the register screen, gets the server's
		// duplicate-email message.
		register.findViewById(R.id.register_button).performClick();
		assertEquals("Email gia' registrata", shadowOf(alertAfter(success)).getMessage().toString());
	}

	@Test
	public void infoAndPrivacyLoadTheirPagesAndBackCloses() throws Exception {
		IndexActivity home = build(IndexActivity.class, null);
		home.findViewById(R.id.side_menu_credit).performClick();
		InfoActivity info = next(home, InfoActivity.class);
		// The info page is the English HTML page from the app's assets.
		assertEquals("file:///android_asset/infoEN.html", shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
		info.onBackPressed();
		assertTrue(info.isFinishing());
		// MainActivity's info button is found by its visible text, and the first match is clicked.
		MainActivity main = build(MainActivity.class, null);
		ArrayList<View> buttons = new ArrayList<View>();
		main.getWindow().getDecorView().findViewsWithText(buttons, main.getString(R.string.info), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		next(main, InfoActivity.class);
		RegisterActivity register = build(RegisterActivity.class, null);
		TextView text = (TextView) register.findViewById(R.id.register_activity_privacy_text);
		Spanned spanned = (Spanned) text.getText();
		// The privacy link is a ClickableSpan inside the text, so it is clicked by calling onClick
		// on the span itself.
		ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
		assertEquals("privacy policy", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString().trim());
		links[0].onClick(text);
		PrivacyActivity privacy = next(register, PrivacyActivity.class);
		assertEquals("file:///android_asset/privacyEN.html", shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
		// Privacy closes through its own back button instead of the system back.
		privacy.findViewById(R.id.btnBack).performClick();
		assertTrue(privacy.isFinishing());
	}
}
