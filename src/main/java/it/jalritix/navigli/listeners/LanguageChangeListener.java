package it.jalritix.navigli.listeners;

/**
 * This class represents the Language Change listener.
 *
 */
public interface LanguageChangeListener {
    /**
     * Receives the new language and the logged-in user's id.
     */
    public void onLanguageChange(String language, String userId);
}
