package org.obredor.samllib.spi;

/**
 * A SAML service provider and the identity provider it sends users to.
 */
public interface ServiceProviderSpi {
    String getSpEntityId();

    String getAssertionConsumerServiceUrl();

    String getIdpSsoUrl();
}
