/*
 * Keeps the signed-in user and the chosen UI language in one private SharedPreferences file, and
 * sends the login, password-reset and registration calls through the NavigliService request
 * helpers. Each request tags itself with a relative URL, and onSuccess uses that same string to
 * decide which listener type to call back. Login and registration both end in setLoggedInUser,
 * which writes the user and then notifies user-change listeners. setLanguage writes the language
 * code and notifies language-change listeners. The static instance exists only after initialize
 * has run; before that, getInstance returns null.
 */
package it.jalritix.navigli.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import it.jalritix.navigli.entities.UserEntity;
import it.jalritix.navigli.listeners.ForgotPasswordListener;
import it.jalritix.navigli.listeners.LanguageChangeListener;
import it.jalritix.navigli.listeners.LoginListener;
import it.jalritix.navigli.listeners.NavigliServiceListener;
import it.jalritix.navigli.listeners.RegisterListener;
import it.jalritix.navigli.listeners.UserChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileService extends NavigliService {

    /**
     * Used as the log tag when a stored user entry is missing.
     */
    private static final String TAG = UserProfileService.class.getName();

    // SharedPreferences Name
    private static final String PREFS_USER_PROFILE = "PrefsUserProfile";
    /**
     * Key holding the current user's id as a long; each user's JSON sits in the same file under
     * that id as a string key.
     */
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_USER_LANG = "lang";
    public static final Language DEFAULT_LANGUAGE = Language.en;

    private static UserProfileService instance;

    private Context context;

    /**
     * Listeners are held in registration order, and duplicates and nulls are kept out by the add
     * methods.
     */
    private List<LanguageChangeListener> languageChangeListeners = new ArrayList<>();
    private List<UserChangeListener> userChangeListeners = new ArrayList<>();

    public static UserProfileService getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        instance = new UserProfileService(context);
    }

    public UserProfileService(Context context) {
        this.context = context;
    }

    /**
     * The body carries the current language code so the server can answer in it, and the reply
     * arrives through onSuccess under the "Users/login" URL.
     */
    public void login(Context activityContext, String email, String password, LoginListener listener) {

        JSONObject postData = new JSONObject();

        try {
            postData.putOpt("email", email);
            postData.putOpt("password", password);
            postData.putOpt("lang", getLanguageString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(activityContext, "Users/login", postData, listener);
    }

    public void forgotPassword(Context activityContext, String email, ForgotPasswordListener listener) {

        RequestParams requestParams = new RequestParams();
        requestParams.add("email", email);
        requestParams.add("lang", getLanguageString());

        // The language is passed both inside the query parameters and as its own argument, and the
        // user-id argument is null because no one is signed in for a password reset.
        getRequest(activityContext, "Users/forgotPassword", requestParams, getLanguageString(), null, listener);
    }

    public void register(
            Context activityContext,
            String name,
            String surname,
            String job,
            boolean newsletter,
            String email,
            String password,
            String verifyPassword,
            RegisterListener listener
    ) {
        JSONObject postData = new JSONObject();

        try {
            postData.putOpt("name", name);
            postData.putOpt("surname", surname);
            postData.putOpt("job", job);
            // The flag is sent as the text "true" or "false" rather than as a JSON boolean.
            postData.putOpt("newsletter", String.valueOf(newsletter));
            postData.putOpt("email", email);
            postData.putOpt("password", password);
            postData.putOpt("confirmpassword", verifyPassword);
            postData.putOpt("lang", getLanguageString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRequest(activityContext, "Users/register", postData, listener);
    }

    @Override
    public void onSuccess(String relativeUrl, RequestParams requestParams, final String lang, final String userId, JSONObject json, NavigliServiceListener listener) {
        // The base class runs first, before the user is stored or any listener is called.
        super.onSuccess(relativeUrl, requestParams, lang, userId, json, listener);

        // The listener is cast according to the URL, so each request must have been started with
        // the matching listener type, otherwise a ClassCastException is thrown here.
        if ("Users/login".equals(relativeUrl)) {
            // Stores the returned user as the current one before the login callback runs, so the
            // callback already sees it through getLoggedInUser.
            UserEntity user = new UserEntity(json);
            setLoggedInUser(user);
            if (listener != null) {
                ((LoginListener)listener).onLogin(user);
            }
        } else if ("Users/forgotPassword".equals(relativeUrl)) {
            if (listener != null) {
                ((ForgotPasswordListener)listener).onForgotPassword();
            }
        } else if ("Users/register".equals(relativeUrl)) {
            UserEntity user = new UserEntity(json);

            setLoggedInUser(user);
            if (listener != null) {
                ((RegisterListener)listener).onRegister(user);
            }
        }
    }

    public UserEntity getLoggedInUser() {
        SharedPreferences pref = context.getSharedPreferences(PREFS_USER_PROFILE, Context.MODE_PRIVATE);
        // A missing id reads as -1, which getUser(long) turns into null, meaning no one is signed
        // in.
        long user_id = pref.getLong(PREF_USER_ID, -1);
        return getUser(user_id);
    }

    public Long getLoggedInUserId() {
        UserEntity user = getLoggedInUser();
        return user == null
            ? null
            : user.getId()
        ;
    }

    public String getLoggedInUserIdString() {
        Long userId = getLoggedInUserId();
        return userId == null
            ? null
            : String.valueOf(userId)
        ;
    }

    public void logout() {
        // Only the current-user id is removed; the user's JSON entry stays in the preferences
        // under its id key.
        setLoggedInUser(null);
    }

    public UserEntity getUser(long user_id) {
        UserEntity ret = null;
        // Negative ids, including the -1 default, are treated as no user. For example, 42 is
        // looked up under the key "42".
        if(user_id >= 0) {
            ret = getUser(String.valueOf(user_id));
        }
        return ret;
    }

    public UserEntity getUser(String user_id) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_USER_PROFILE, Context.MODE_PRIVATE);

        String userJSON = pref.getString(user_id, null);
        UserEntity ret = null;
        if(userJSON == null) {
            Log.w(TAG,"No data found for user: "+user_id);
        }
        else {
            // An entry was found under this id, so the user is rebuilt from its stored JSON text.
            ret = new UserEntity(userJSON);
        }
        return ret;
    }

    public boolean isAnyoneLogged() {
        return getLoggedInUser() != null;
    }

    public Language getLanguage() {
        SharedPreferences pref = context.getSharedPreferences(PREFS_USER_PROFILE, Context.MODE_PRIVATE);
        String lang = pref.getString(PREF_USER_LANG, null);

        Language language;
        if (lang != null) {
            // A stored code that is present is used as is and is not checked against the device
            // locale.
            language = Language.valueOf(lang);
        } else {
            try {
                // With no saved choice, the device locale's language code is tried; for example,
                // "it" maps to Language.it, while "fr" has no constant, so valueOf throws and
                // English is used instead.
                language = Language.valueOf(Locale.getDefault().getLanguage());
            } catch (Exception e) {
                language = DEFAULT_LANGUAGE;
            }
        }

        return language;
    }

    public String getLanguageString() {
        Language language = getLanguage();
        return language == null
            ? null
            : language.toString()
        ;
    }

    public void setLanguage(Language lang) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_USER_PROFILE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_USER_LANG, lang.toString());
        // commit writes to storage synchronously, so listeners fired next read the new value.
        editor.commit();

        // Listeners receive the new code together with the signed-in user's id, which is null when
        // no one is signed in.
        fireLanguageChange(lang.toString());
    }

    public void addLanguageChangeListener(LanguageChangeListener listener) {
        // A listener that is already registered is not added again, so it is notified only once.
        if (listener != null && languageChangeListeners != null && !languageChangeListeners.contains(listener)) {
            languageChangeListeners.add(listener);
        }
    }

    public void removeLanguageChangeListener(LanguageChangeListener listener) {
        if (listener != null && languageChangeListeners != null && languageChangeListeners.contains(listener)) {
            languageChangeListeners.remove(listener);
        }
    }

    private void fireLanguageChange(String lang) {
        if (languageChangeListeners != null && !languageChangeListeners.isEmpty()) {
            for (LanguageChangeListener languageChangeListener : languageChangeListeners) {
                // The user id is read from preferences again for each listener.
                languageChangeListener.onLanguageChange(lang, this.getLoggedInUserIdString());
            }
        }
    }

    public void addUserChangeListener(UserChangeListener listener) {
        if (listener != null && userChangeListeners != null && !userChangeListeners.contains(listener)) {
            userChangeListeners.add(listener);
        }
    }

    public void removeUserChangeListener(UserChangeListener listener) {
        if (listener != null && userChangeListeners != null && userChangeListeners.contains(listener)) {
            userChangeListeners.remove(listener);
        }
    }

    private void fireUserChange(String userId) {
        if (userChangeListeners != null && !userChangeListeners.isEmpty()) {
            for (UserChangeListener userChangeListener : userChangeListeners) {
                // Each listener gets the current language code along with the id that has just
                // changed.
                userChangeListener.onUserChange(this.getLanguageString(), userId);
            }
        }
    }

    private void setLoggedInUser(UserEntity user) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_USER_PROFILE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // A null user signs out, and only the id key is removed.
        if (user == null) {
            editor.remove(PREF_USER_ID);
        } else {
            editor.putLong(PREF_USER_ID, user.getId());
            // The full user JSON is stored under the id's string form, which is where
            // getUser(String) reads it.
            editor.putString(String.valueOf(user.getId()), user.getJsonString());
        }
        editor.commit();

        // Listeners receive the id as a string, or null after a sign-out.
        fireUserChange(
            user == null
                ? null
                : String.valueOf(user.getId())
        );
    }

    public static enum Language{
        it,
        en
    }
}
