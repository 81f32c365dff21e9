package org.obredor.atlaskerb.intercept.model;

/**
 * What the main filter does after a check; NEXT_INTERCEPT goes on to the next check.
 */
public enum InterceptExitCondition {
    LOGIN_SUCCESS,
    LOGIN_FAILED,
    PASS_DOWN_FILTER_CHAIN,
    SEND_REDIRECT,
    DISPATCH_TO_LOGIN,
    BLOCK_REST_REQUEST,
    NEXT_INTERCEPT
}
