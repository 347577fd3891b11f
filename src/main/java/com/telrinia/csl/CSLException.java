package com.telrinia.csl;

/**
 * General unchecked exception thrown by the CSL library.
 */
public class CSLException extends RuntimeException {

	/**
	 * Create the exception without a message.
	 */
	public CSLException() {
		super();
	}

	/**
	 * Create the exception with a message. This message describes the
	 * cause of the exception.
	 *
	 * @param message A description of the exception.
	 */
	public CSLException(String message) {
		super(message);
	}

	public CSLException(String message, Throwable t) {
		super(message, t);
	}

	/**
	 * Same as the (message, cause) constructor with the arguments swapped.
	 */
	public CSLException(Throwable t, String message) {
		super(message, t);
	}

	/**
	 * The message becomes the cause's toString.
	 */
	public CSLException(Throwable t) {
		super(t);
	}

}
