/*
 * An unchecked exception for CSL errors that carries only a message, a cause or both, with no
 * extra state.
 */
package com.telrinia.csl;

public class CSLRuntimeException extends RuntimeException {

    public CSLRuntimeException() {
        super();
    }

    public CSLRuntimeException(String message) {
        super(message);
    }

    public CSLRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public CSLRuntimeException(Throwable cause) {
        super(cause);
    }
}
