package it.jalritix.navigli.listeners;

import it.jalritix.navigli.entities.PathEntity;

/**
 * This class represents the PathListener.
 *
 */
public interface PathListener extends NavigliServiceListener {

    /**
     * Delivers a single parsed PathEntity; errors arrive via onError.
     */
    public void onAvailablePath(PathEntity path);
}
