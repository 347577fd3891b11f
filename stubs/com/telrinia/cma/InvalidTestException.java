// Stand-in for the campaign management application (the host program that calls CSL's optimizer): called members only.
package com.telrinia.cma;

/**
 * A test the repository refuses; a RepositoryException, so callers that declare only that one can pass it on.
 */
public class InvalidTestException extends RepositoryException {
    public InvalidTestException(String message) {
        super(message);
    }
}
