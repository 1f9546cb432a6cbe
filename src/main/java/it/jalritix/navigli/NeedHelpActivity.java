/*
 * Lets the user ask for a password reminder by email. The send button shows a spinner and passes
 * the typed address to UserProfileService.forgotPassword, with this activity as the
 * ForgotPasswordListener. The request ends in one of two callbacks. onForgotPassword reveals the
 * check-email message, and onError shows an alert; both hide the spinner. A separate link opens
 * the registration page.
 */
package it.jalritix.navigli;

import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import it.jalritix.navigli.listeners.ForgotPasswordListener;
import it.jalritix.navigli.popups.Spinner;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.ShowActivityAction;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.SimpleTextWatcher;
import it.jalritix.navigli.views.ViewUtils;

import org.json.JSONObject;

public class NeedHelpActivity extends BackListeningActivity implements ForgotPasswordListener  {
    
    /**
     *              ATTRIBUTES
     *              
     *  ========================================
     */

    private static final String TAG = NeedHelpActivity.class.getName();
    
    private View checkEmailMessage;
    private View register;
    private EditText insertMail;
    private View sendPassword;
    private Spinner spinner;
    
    private ViewUtils.TitleHeader header;

    /**
     * Opens the registration screen through ShowActivityAction.
     */
    private View.OnClickListener onRegisterClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new ShowActivityAction(NeedHelpActivity.this)
                            .beginShowRegisterPage();
        }
    };
    
    /**
     * The address is sent exactly as typed. The spinner shown here is hidden only by
     * onForgotPassword or onError.
     */
    private View.OnClickListener onSendPasswordClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            spinner.show();
            UserProfileService.getInstance().forgotPassword(
                            NeedHelpActivity.this,
                            insertMail.getText().toString(),
                            NeedHelpActivity.this);
        }
    };
    
    /**
     * Re-evaluates the send button on every edit of the email field.
     */
    private TextWatcher onMailFieldChanged = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
            checkFormValidity();
        }
    };
    
    /**
     *              LIFECYCLE METHODS
     *              
     *  ========================================
     */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.need_help_activity);
        
        header = ViewUtils.getTitleHeader(this);
        header.setTitle(R.string.need_help_title);
        
        // The left header icon uses the shared default listener from ViewUtils.TitleHeader.
        header.leftIcon.setOnClickListener(ViewUtils.TitleHeader.getDefaultLeftIconListener(this));
        
        checkEmailMessage = findViewById(R.id.need_help_check_email_message);
        
        register = findViewById(R.id.need_help_register);
        register.setOnClickListener(onRegisterClicked);
        
        insertMail = (EditText)findViewById(R.id.need_help_insert_e_mail);
        insertMail.addTextChangedListener(onMailFieldChanged);
        
        sendPassword = findViewById(R.id.need_help_send_password);
        sendPassword.setOnClickListener(onSendPasswordClicked);
        
        // Sets the button state once before any typing, because the watcher only fires on changes.
        checkFormValidity();
        
        spinner = new Spinner(this);
    }
    
    /**
     * 
     *              PRIVATE METHODS
     *                  
     *  ========================================
     */
    
    private void checkFormValidity() {
        // Enables the send button whatever the field contains, so an empty address can also be
        // sent.
        sendPassword.setEnabled(true);
    }
    
    /**
     * 
     *              CALLBACK IMPLEMENTATION
     *                  
     *  ========================================
     */

    @Override
    public void onForgotPassword() {
        spinner.hide();
        // The message view is only made visible here and is never hidden again by this class.
        checkEmailMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(String relativeUrl, JSONObject response) {
        spinner.hide();
        Log.d(TAG, "Forgot password retrieval failed");
        // The alert is built from the failing request's relative URL and its JSON response.
        Utils.showAlert(this, relativeUrl, response);
    }

}
