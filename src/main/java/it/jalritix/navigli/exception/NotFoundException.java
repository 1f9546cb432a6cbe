package it.jalritix.navigli.exception;

/**
 * This exception is thrown when the requested data is not found
 */
public class NotFoundException extends Exception {

    /**
     * Create an instance of NotFoundException.
     * 
     * @param msg
     *            the message of the exception
     */
    public NotFoundException(String msg) {
        super(msg);
    }

}
