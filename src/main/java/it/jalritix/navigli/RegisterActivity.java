/*
 * Runs a registration form in which edits to the five text fields and toggles of the privacy
 * checkbox all call checkFormValidity. A register click shows the spinner and sends the form to
 * UserProfileService with this activity as its RegisterListener. That listener's onError or
 * onRegister hides the spinner again. On success, a confirmation alert leads to the home screen
 * once it is dismissed.
 */
package it.jalritix.navigli;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import it.jalritix.navigli.entities.UserEntity;
import it.jalritix.navigli.listeners.RegisterListener;
import it.jalritix.navigli.popups.Spinner;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.ShowActivityAction;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.SimpleTextWatcher;
import it.jalritix.navigli.views.ViewUtils;

import org.json.JSONObject;

public class RegisterActivity extends BackListeningActivity implements RegisterListener {
	private static final String TAG = RegisterActivity.class.getName();
	private EditText surname;
	private EditText name;
	private EditText email;
	private EditText password;
	private EditText repeatPassword;
	private CheckBox newsletter;
	private View register;
	private Spinner spinner;
	private ViewUtils.TitleHeader header;
	private CheckBox privacy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);

		name = findViewById(R.id.register_name);
		name.addTextChangedListener(watcher);
		surname = findViewById(R.id.register_surname);
		surname.addTextChangedListener(watcher);
		email = findViewById(R.id.register_email);
		email.addTextChangedListener(watcher);
		password = findViewById(R.id.register_password);
		password.addTextChangedListener(watcher);
		repeatPassword = findViewById(R.id.register_repeat_password);
		repeatPassword.addTextChangedListener(watcher);
		newsletter = findViewById(R.id.register_newsletter);

		privacy = findViewById(R.id.register_privacy);
		privacy.setOnCheckedChangeListener(onCheckedChanged);

		register = findViewById(R.id.register_button);
		register.setOnClickListener(onRegisterClicked);

		header = ViewUtils.getTitleHeader(this);
		header.showRightIcon(false);
		header.setTitle(R.string.register_title);

		TextView privacyText = findViewById(R.id.register_activity_privacy_text);
		// The bracket characters are passed with a listener that opens the privacy screen.
		ViewUtils.makeLinkClickable(privacyText, '[', ']', new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShowActivityAction(RegisterActivity.this).beginShowPrivacy();
			}
		});

		header.leftIcon.setOnClickListener(ViewUtils.TitleHeader.getDefaultLeftIconListener(this));

		// This runs after register is assigned, because checkFormValidity dereferences it. The
		// spinner is created afterwards since only the register click uses it, and that cannot
		// fire during onCreate.
		checkFormValidity();
		spinner = new Spinner(this);
	}

	/**
	 * Field initializers like this run before onCreate, so the listeners attached there are not
	 * null even though they are declared later.
	 */
	private View.OnClickListener onRegisterClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spinner.show();

			// Sends the raw field texts, including both password entries and the newsletter
			// choice.
			UserProfileService
					.getInstance()
					.register(RegisterActivity.this, name.getText().toString(), surname.getText().toString(), "TODO",
							newsletter.isChecked(), email.getText().toString(), password.getText().toString(),
							repeatPassword.getText().toString(), RegisterActivity.this);
		}
	};

	private CompoundButton.OnCheckedChangeListener onCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			checkFormValidity();
		}
	};

	private TextWatcher watcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkFormValidity();
		}
	};

	/**
	 * isValid is fixed at true, so every call enables the button whatever the fields contain.
	 */
	private void checkFormValidity() {
		boolean isValid = true;
		register.setEnabled(isValid);
	}

	@Override
	public void onError(String relativeUrl, JSONObject response) {
		spinner.hide();
		Log.d(TAG, "Registration request failed");
		Utils.showAlert(RegisterActivity.this, relativeUrl, response);

	}

	@Override
	public void onRegister(UserEntity user) {
		spinner.hide();
		AlertDialog dialog = Utils.showAlert(this, R.string.success_title_register, R.string.success_message_register);
		// Home opens only after the success alert is dismissed, so the user sees the message
		// first.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				new ShowActivityAction(RegisterActivity.this).beginShowHome();
			}
		});
	}
}
