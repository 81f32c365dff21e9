/*
 * Runs the service-provider side of SAML login on one URL. A GET always builds a fresh
 * AuthnRequest, while a POST either validates a posted SAMLResponse or, when it has none, starts
 * over with a new request. Subclasses supply the ServiceProviderSpi for each request, and a null
 * SPI ends every path in a 404. A valid response goes to the SPI's login along with RelayState,
 * and a failing one goes to loginFailed with the validator's message.
 */
package org.obredor.samllib;

import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Either;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.SAMLResponseValidator;
import org.obredor.samllib.validation.SAMLSessionIdentification;

/**
 * Starts SAML login: sends an AuthnRequest to the identity provider of the service provider, with
 * the redirect binding, or with the POST binding when the request attribute "usePostBinding" is
 * true. The "target" parameter travels as RelayState. The identity provider posts its SAMLResponse
 * back to the same URL, its assertion consumer.
 */
public abstract class SpLoginServlet extends HttpServletFacade {
    /**
     * This is a request attribute, not a parameter, so only server code that sets it to
     * Boolean.TRUE before this servlet runs selects the POST binding.
     */
    public static final String USE_POST_BINDING = "usePostBinding";

    protected abstract ServiceProviderSpi getServiceProviderSpi(HttpServletRequestFacade req);

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        sendAuthnRequest(getServiceProviderSpi(req), req, resp);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String samlResponse = req.getParameter("SAMLResponse");
        ServiceProviderSpi spi = getServiceProviderSpi(req);
        // A POST without SAMLResponse is treated like a GET, so a plain form post to this URL
        // starts login. spi may be null here, and sendAuthnRequest answers 404 for that case.
        if (samlResponse == null || spi == null) {
            sendAuthnRequest(spi, req, resp);
            return;
        }
        // Left holds a readable reason. Right holds the identity provider id, the NameID and the
        // session index taken from the assertion.
        Either<String, SAMLSessionIdentification> identification = SAMLResponseValidator.validate(samlResponse, spi);
        if (identification.isLeft()) {
            spi.loginFailed(req, resp, identification.getLeft());
        } else {
            // RelayState is the value the identity provider posts back; sendAuthnRequest sent it
            // out from the target parameter. An absent value becomes "".
            spi.login(req, resp, identification.get(), StringUtils.defaultString(req.getParameter("RelayState")));
        }
    }

    private void sendAuthnRequest(ServiceProviderSpi spi, HttpServletRequestFacade req, HttpServletResponseFacade resp)
            throws IOException {
        if (spi == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Each call makes a new ID and IssueInstant, so every login attempt sends a distinct
        // request.
        String authnRequest = authnRequest(spi);
        String relayState = StringUtils.defaultString(req.getParameter("target"));
        // Boolean.TRUE.equals tolerates a missing or non-Boolean attribute, and both cases fall to
        // the redirect binding.
        if (Boolean.TRUE.equals(req.getAttribute(USE_POST_BINDING))) {
            resp.setContentType("text/html;charset=UTF-8");
            // The POST binding carries plain Base64 of the XML, not deflated. An auto-submitting
            // form sends it, and a noscript button covers browsers without JavaScript. Escaping
            // the URL and RelayState keeps quotes from breaking out of the attributes.
            resp.getWriter().print("<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">"
                    + "<form method=\"post\" action=\"" + StringEscapeUtils.escapeHtml4(spi.getIdpSsoUrl()) + "\">"
                    + "<input type=\"hidden\" name=\"SAMLRequest\" value=\""
                    + Base64.getEncoder().encodeToString(authnRequest.getBytes(StandardCharsets.UTF_8)) + "\"/>"
                    + "<input type=\"hidden\" name=\"RelayState\" value=\"" + StringEscapeUtils.escapeHtml4(relayState) + "\"/>"
                    + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>");
        } else {
            // redirectBindingUrl has already added a query string, so RelayState is joined with
            // "&".
            resp.sendRedirect(redirectBindingUrl(spi.getIdpSsoUrl(), authnRequest)
                    + "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8));
        }
    }

    private static String authnRequest(ServiceProviderSpi spi) {
        // The ID starts with "_" because a UUID may begin with a digit, and an XML ID must not.
        // IssueInstant is cut to whole seconds. SPI values are XML-escaped into attributes and the
        // Issuer text. ProtocolBinding asks for the answer by HTTP-POST, which doPostKsso reads.
        return "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\""
                + " IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\""
                + " Destination=\"" + StringEscapeUtils.escapeXml10(spi.getIdpSsoUrl()) + "\""
                + " AssertionConsumerServiceURL=\"" + StringEscapeUtils.escapeXml10(spi.getAssertionConsumerServiceUrl()) + "\""
                + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\">"
                + "<saml:Issuer>" + StringEscapeUtils.escapeXml10(spi.getSpEntityId()) + "</saml:Issuer>"
                + "</samlp:AuthnRequest>";
    }

    /**
     * The URL with the message as its SAMLRequest parameter, as the redirect binding sends it.
     */
    public static String redirectBindingUrl(String url, String xml) throws IOException {
        // The separator respects an existing query, so a URL ending "/sso?x=1" gets
        // "&SAMLRequest=" and one ending "/sso" gets "?SAMLRequest=". The Base64 may contain "+",
        // "/" and "=", so it is URL-encoded as well.
        return url + (url.contains("?") ? "&" : "?") + "SAMLRequest=" + URLEncoder.encode(deflate(xml), StandardCharsets.UTF_8);
    }

    /**
     * Raw DEFLATE, then Base64, as the redirect binding wants.
     */
    private static String deflate(String xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The true flag (nowrap) leaves out the zlib header and checksum, giving raw DEFLATE.
        // Closing the stream at the end of the try block finishes the compression, so the bytes
        // are read only after the close.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
