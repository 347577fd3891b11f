package com.telrinia.csl.core.stats;

import com.telrinia.csl.CSLException;

/**
 * thrown when we try to test something that cannot be tested
 */
public class MalformedHypoTestException extends CSLException {
    /**
     * Carries only a message; no underlying cause is wrapped.
     */
    public MalformedHypoTestException(String text) {
        super(text);
    }
}
