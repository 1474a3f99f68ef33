/*
 * A checked exception that carries an MEAgentErrorCodes value next to its message, so callers can
 * branch on the kind of failure.
 */
package com.calvodex.meagent.exception;

public class MEAgentException extends Exception {

    private final MEAgentErrorCodes errorCode;

    public MEAgentException(String message, MEAgentErrorCodes errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public MEAgentErrorCodes getErrorCode() {
        return errorCode;
    }
}
