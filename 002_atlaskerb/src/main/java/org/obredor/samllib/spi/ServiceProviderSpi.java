package org.obredor.samllib.spi;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import org.obredor.samllib.validation.SAMLSessionIdentification;

/**
 * A SAML service provider and the identity provider it sends users to.
 */
public interface ServiceProviderSpi {
    String getSpEntityId();

    String getAssertionConsumerServiceUrl();

    String getIdpSsoUrl();

    String getIdpId();

    /**
     * The identity provider's signing certificate, Base64 X.509.
     */
    String getIdpCertificate();

    /**
     * Logs in the user of a valid SAML response, then sends them to the relay state.
     */
    void login(HttpServletRequestFacade req, HttpServletResponseFacade resp, SAMLSessionIdentification identification,
            String relayState) throws IOException;

    /**
     * Answers a SAML response that was not valid.
     */
    void loginFailed(HttpServletRequestFacade req, HttpServletResponseFacade resp, String error) throws IOException;
}
