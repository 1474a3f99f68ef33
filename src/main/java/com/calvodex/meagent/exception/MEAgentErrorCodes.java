package com.calvodex.meagent.exception;

/**
 * Kinds of failure carried by MEAgentException.
 */
public enum MEAgentErrorCodes {
    VERIFICATION_FAILED,
    INVALID_OBJECT,
    EXTERNAL_ERROR,
    PRECONDITION_FAILED
}
