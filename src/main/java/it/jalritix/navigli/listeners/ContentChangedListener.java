package it.jalritix.navigli.listeners;

/**
 * This class represents the ContentChangedListener.
 */
public interface ContentChangedListener {

    /**
     * Takes no arguments, so listeners must re-read the content they need.
     */
    public void onContentChanged();
}
