package it.jalritix.navigli.exception;

/**
 * This exception is thrown when the input data of a function is not ok
 */
public class InputDataException extends Exception {

    /**
     * Create an instance of InputDataException.
     * 
     * @param msg
     *            the message of the exception
     */
    public InputDataException(String msg) {
        super(msg);
    }

}
