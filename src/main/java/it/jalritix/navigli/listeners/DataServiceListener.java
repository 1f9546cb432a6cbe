package it.jalritix.navigli.listeners;

/**
 * This class represents the DataServiceListener.
 */
public interface DataServiceListener extends NavigliServiceListener {

}
