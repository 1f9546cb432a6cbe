package it.jalritix.navigli.listeners;

import it.jalritix.navigli.entities.UserEntity;

/**
 * This class represents the RegisterListener.
 *
 */
public interface RegisterListener extends NavigliServiceListener {

    /**
     * Registration success yields the user entity; failures use the inherited onError.
     */
    public void onRegister(UserEntity user);
}
