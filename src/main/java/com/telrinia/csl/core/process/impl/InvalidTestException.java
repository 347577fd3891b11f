package com.telrinia.csl.core.process.impl;

/**
 * Exception which is thrown whenever something is found to be wrong
 * with a test which would cause the TestReweighter to be unable to reweight the tests
 */
public class InvalidTestException extends Exception{

    /**
     * Base constructor
     * @param msg Description of problem
     */
    public InvalidTestException (String msg){
        // Message is passed unchanged to Exception, so getMessage returns it.
        super(msg);
    }
}
