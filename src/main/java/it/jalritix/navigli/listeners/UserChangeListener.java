package it.jalritix.navigli.listeners;

/**
 * This class represents the User Change listener.
 *
 */
public interface UserChangeListener {
    /**
     * Receives both the previous and the new user id so listeners can compare them.
     */
    public void onUserChange(String previousUserId, String newUserId);
}
