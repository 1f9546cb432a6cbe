/*
 * One callback for register, login and forgot-password results, sharing the onError inherited from
 * NavigliServiceListener.
 */
package it.jalritix.navigli.listeners;

import it.jalritix.navigli.entities.UserEntity;

/**
 * This class represents the UserProfileServiceListener.
 *
 */
public interface UserProfileServiceListener extends NavigliServiceListener {

    public void onRegister(UserEntity user);

    public void onLogin(UserEntity user);

    public void onForgotPassword();

}
