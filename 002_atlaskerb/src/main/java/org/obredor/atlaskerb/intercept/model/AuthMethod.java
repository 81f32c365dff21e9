/*
 * Records how a login was tried, carried on each result.
 */
package org.obredor.atlaskerb.intercept.model;

public enum AuthMethod {
    KERBEROS,
    API_TOKEN,
    USERNAME_FROM_HEADER,
    PASSWORD,
    NONE
}
