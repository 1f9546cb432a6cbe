/*
 * Shows a login form with email and password fields, sends the entered values to
 * UserProfileService when the enter button is clicked, and passes the outcome on. The view is
 * itself the LoginListener given to the service, so the result comes back through onLogin or
 * onError, and both hide the spinner shown at click time. A successful login is forwarded to an
 * optional OnLoginListener. A failure shows an alert built from the request path and the response.
 */
package it.jalritix.navigli.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.jalritix.navigli.R;
import it.jalritix.navigli.entities.UserEntity;
import it.jalritix.navigli.listeners.LoginListener;
import it.jalritix.navigli.popups.Spinner;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.Utils;

import org.json.JSONObject;

public class LoginView extends LinearLayout implements LoginListener {

	private static final String TAG = LoginView.class.getName();

	public interface OnLoginListener {
		void onLogin();
	}

	private View enter;
	private View needHelp;
	private EditText email;
	private EditText password;
	private Spinner spinner;

	private OnLoginListener onLoginListener;

	public LoginView(Context context) {
		super(context);
		buildLayout();
	}

	public LoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout();
	}

	@SuppressLint("NewApi")
	public LoginView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		buildLayout();
	}

	/**
	 * Inflates the layout into this view and wires the fields and buttons. enter is assigned
	 * before checkFormValidity, which reads it, and the spinner exists before any click can reach
	 * onEnterClicked.
	 */
	private void buildLayout() {
		View view = ViewUtils.inflateLayout(getContext(), this, R.layout.side_menu_login);

		email = (EditText) view.findViewById(R.id.login_email);
		email.addTextChangedListener(validityWatcher);
		password = (EditText) view.findViewById(R.id.login_password);
		password.addTextChangedListener(validityWatcher);

		needHelp = view.findViewById(R.id.login_need_help);
		
		enter = view.findViewById(R.id.login_enter);
		enter.setOnClickListener(onEnterClicked);
		checkFormValidity();
		
		spinner = new Spinner(getContext());
	}

	public void setOnNeedHelpClickListener(View.OnClickListener listener){
		needHelp.setOnClickListener(listener);
	}

	private void checkFormValidity() {
		boolean isValid = true;
		enter.setEnabled(isValid);
	}

	public void setOnLoginListener(OnLoginListener listener) {
		this.onLoginListener = listener;
	}

	@Override
	public void onLogin(UserEntity user) {
		spinner.hide();
		// No listener is required; without one, a successful login only hides the spinner.
		if (onLoginListener != null)
			onLoginListener.onLogin();
	}

	@Override
	public void onError(String relativeUrl, JSONObject response) {
		spinner.hide();
		Log.d(TAG, "Login request failed");
		Utils.showAlert(getContext(), relativeUrl, response);
	}

	private OnClickListener onEnterClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			spinner.show();
			// Reads the field text at click time and passes this view as the callback, so the
			// spinner stays visible until onLogin or onError runs.
			UserProfileService.getInstance().login(getContext(), email.getText().toString(), password.getText().toString(), LoginView.this);
		}
	};

	private SimpleTextWatcher validityWatcher = new SimpleTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkFormValidity();
		}
	};

	/**
	 * Setting the empty text also fires validityWatcher once for each field.
	 */
	public void clear() {
		email.setText("");
		email.clearFocus();
		password.setText("");
		password.clearFocus();
	}
}
