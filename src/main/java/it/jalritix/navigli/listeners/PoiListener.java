package it.jalritix.navigli.listeners;

import it.jalritix.navigli.entities.PoiEntity;

/**
 * This class represents the PoiListener.
 *
 */
public interface PoiListener extends NavigliServiceListener {

    /**
     * Delivers a single parsed PoiEntity; errors arrive via onError.
     */
    public void onAvailablePoi(PoiEntity poi);
}
