/*
 * Validation runs as a fixed sequence of checks on a DOM parsed from the posted Base64. Each check
 * returns Left with a message at the first failure, and any exception from parsing, certificate
 * reading or signature checking also becomes Left. The NameID is read into a
 * SAMLSessionIdentification only after the signature, status, recipient, audience and time checks
 * all pass. The helpers child, children and attribute treat a missing element as empty, so absent
 * parts flow through as null or "" instead of throwing.
 */
package org.obredor.samllib.validation;

import io.vavr.control.Either;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Checks a SAML Response of the HTTP-POST binding: the Response or its Assertion is signed with
 * the key of the identity provider's certificate, the status is Success, the assertion is meant
 * for this service provider and its consumer URL, and it is valid now.
 */
public final class SAMLResponseValidator {
    private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    /**
     * The allowed clock difference: NotBefore may lie up to three minutes ahead of now, and
     * NotOnOrAfter up to three minutes behind.
     */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(3);

    private SAMLResponseValidator() {
    }

    /**
     * The session identification of a valid response (Base64, as posted), or why it is not valid.
     */
    public static Either<String, SAMLSessionIdentification> validate(String samlResponse, ServiceProviderSpi spi) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required because children and the signature lookup match on
            // namespace URI and local name, and the local name is null without it.
            factory.setNamespaceAware(true);
            // Rejecting any DOCTYPE keeps entity declarations out of parsing. A response that has
            // one fails here and becomes Left through the catch.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The MIME decoder ignores line breaks inside the posted Base64.
            Element response = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlResponse))).getDocumentElement();
            // Only direct children of the Response count, so zero assertions or several are
            // rejected by the size check.
            List<Element> assertions = children(response, ASSERTION, "Assertion");
            if (!PROTOCOL.equals(response.getNamespaceURI()) || !"Response".equals(response.getLocalName())
                    || assertions.size() != 1) {
                return Either.left("Not a SAML response with one assertion.");
            }
            Element assertion = assertions.get(0);
            // The certificate is read from the SPI on every call, and only its public key is used.
            PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(spi.getIdpCertificate()))).getPublicKey();
            // Either signature is enough: the Response's own or the Assertion's. Each one must
            // have its single reference pointing at the element that holds it.
            if (!isSigned(response, key) && !isSigned(assertion, key)) {
                return Either.left("The SAML response is not signed by the identity provider.");
            }
            // A missing Status or StatusCode gives "", which fails and shows an empty status in
            // the message.
            String status = attribute(child(child(response, PROTOCOL, "Status"), PROTOCOL, "StatusCode"), "Value");
            if (!SUCCESS.equals(status)) {
                return Either.left("The identity provider answered with status " + status + ".");
            }
            Element subject = child(assertion, ASSERTION, "Subject");
            Element confirmationData = child(child(subject, ASSERTION, "SubjectConfirmation"), ASSERTION,
                    "SubjectConfirmationData");
            String destination = attribute(response, "Destination");
            String recipient = attribute(confirmationData, "Recipient");
            String acs = spi.getAssertionConsumerServiceUrl();
            // && binds tighter than ||. The check fails when both Destination and Recipient are
            // absent, or when either is present and differs from the ACS URL. So Destination ""
            // with Recipient equal to the ACS passes, while Destination equal with Recipient
            // different fails.
            if (destination.isEmpty() && recipient.isEmpty() || !destination.isEmpty() && !acs.equals(destination)
                    || !recipient.isEmpty() && !acs.equals(recipient)) {
                return Either.left("The SAML response is not meant for " + acs + ".");
            }
            Element conditions = child(assertion, ASSERTION, "Conditions");
            List<Element> restrictions = children(conditions, ASSERTION, "AudienceRestriction");
            // Every AudienceRestriction must name this SP's entity ID in at least one Audience,
            // and having none at all is rejected. Restrictions [A, SP] and [SP] pass, while [A]
            // and [SP] fail.
            if (restrictions.isEmpty() || !restrictions.stream().allMatch(restriction -> children(restriction, ASSERTION,
                    "Audience").stream().anyMatch(audience -> spi.getSpEntityId().equals(audience.getTextContent().trim())))) {
                return Either.left("The assertion is not meant for " + spi.getSpEntityId() + ".");
            }
            Instant now = Instant.now();
            // Both the Conditions window and the SubjectConfirmationData window apply. A missing
            // element or attribute gives "" and sets no bound. A malformed time makes
            // Instant.parse throw, which the catch turns into Left.
            if (!isValidAt(conditions, now) || !isValidAt(confirmationData, now)) {
                return Either.left("The assertion is not valid at this time.");
            }
            Element nameId = child(subject, ASSERTION, "NameID");
            // The NameID is taken only from the Subject, and its trimmed text becomes the
            // identification's name.
            if (nameId == null || nameId.getTextContent().isBlank()) {
                return Either.left("The assertion names no subject.");
            }
            // An absent AuthnStatement or SessionIndex gives "", which becomes null here. That
            // matches the null sessionIndex that SessionIdentificationHelper leaves out of its
            // JSON.
            return Either.right(new SAMLSessionIdentification(spi.getIdpId(), nameId.getTextContent().trim(),
                    StringUtils.defaultIfEmpty(attribute(child(assertion, ASSERTION, "AuthnStatement"), "SessionIndex"), null)));
        } catch (Exception e) {
            // Catching Exception turns parse, certificate and signature errors into Left, so
            // validate returns a result instead of throwing for them.
            return Either.left("The SAML response could not be read: " + e.getMessage());
        }
    }

    /**
     * Whether the element holds a valid signature, made with the key, whose one reference is the
     * element itself.
     */
    private static boolean isSigned(Element element, PublicKey key) throws Exception {
        // Only a Signature that is a direct child of the element is considered.
        Element signature = child(element, XMLSignature.XMLNS, "Signature");
        if (signature == null || !element.hasAttribute("ID")) {
            return false;
        }
        // Registering ID as an XML ID lets the signature API resolve the reference URI "#value" to
        // this element.
        element.setIdAttribute("ID", true);
        DOMValidateContext context = new DOMValidateContext(key, signature);
        // Turns on the JDK's secure validation mode, which limits the algorithms and transforms a
        // signature may use.
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        List<Reference> references = xmlSignature.getSignedInfo().getReferences();
        // The reference check runs before validate, and && stops early. Two references, or one
        // naming another ID, return false without validating.
        return references.size() == 1 && ("#" + element.getAttribute("ID")).equals(references.get(0).getURI())
                && xmlSignature.validate(context);
    }

    private static boolean isValidAt(Element element, Instant now) {
        String notBefore = attribute(element, "NotBefore");
        String notOnOrAfter = attribute(element, "NotOnOrAfter");
        // With now at 12:00 and a three-minute skew, NotBefore 12:02 passes and 12:04 fails.
        // NotOnOrAfter 11:58 passes, while 11:57 and 11:56 fail.
        return (notBefore.isEmpty() || !now.plus(CLOCK_SKEW).isBefore(Instant.parse(notBefore)))
                && (notOnOrAfter.isEmpty() || now.minus(CLOCK_SKEW).isBefore(Instant.parse(notOnOrAfter)));
    }

    private static String attribute(Element element, String name) {
        // getAttribute returns "" for an absent attribute, so callers test isEmpty rather than
        // null.
        return element == null ? "" : element.getAttribute(name);
    }

    private static Element child(Element parent, String namespace, String name) {
        List<Element> children = children(parent, namespace, name);
        // Takes the first match in document order, and any further matches are ignored.
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The direct child elements of that name; none when there is no parent.
     */
    private static List<Element> children(Element parent, String namespace, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Text nodes, comments and elements of other namespaces are skipped, and grandchildren
            // are never visited.
            if (node instanceof Element && namespace.equals(node.getNamespaceURI()) && name.equals(node.getLocalName())) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
