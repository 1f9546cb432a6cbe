package it.jalritix.navigli.listeners;

/**
 * This class represents the Language Change listener.
 *
 */
public interface LanguageChangeListener {
    /**
     * Receives both the old and the new language so listeners can compare them.
     */
    public void onLanguageChange(String previousLanguage, String newLanguage);
}
