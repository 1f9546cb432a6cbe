package it.jalritix.navigli.listeners;

import it.jalritix.navigli.entities.UserEntity;

/**
 * This class represents the LoginListener.
 *
 */
public interface LoginListener extends NavigliServiceListener {

    /**
     * Success delivers the user entity; errors come through the inherited onError.
     */
    public void onLogin(UserEntity user);
}
