package it.jalritix.navigli.listeners;

/**
 * This class represents the User Change listener.
 *
 */
public interface UserChangeListener {
    /**
     * Receives the current language and the new user's id.
     */
    public void onUserChange(String language, String userId);
}
