package com.telrinia.csl;

/**
 *
 * Raised when there is an error during factory initialization
 *
 */
public class CSLConfigurationException extends CSLException {

	/**
	 * Fixed at 1 so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked through CSLException, so callers need not declare or catch it.
	 */
	public CSLConfigurationException() {
	}

	public CSLConfigurationException(String msg) {
		super(msg);
	}

	public CSLConfigurationException(Throwable cause) {
		super(cause);
	}

	public CSLConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
