package it.jalritix.navigli.listeners;

/**
 * This class represents the ForgotPasswordListener.
 */
public interface ForgotPasswordListener extends NavigliServiceListener {

    /**
     * Success carries no data; failures arrive through the inherited onError.
     */
    public void onForgotPassword();

}
