/*
 * Validates an incoming SAML assertion and, on success, attaches it to the client subject. The
 * streaming validate entry point turns the reader into a DOM element, logs it, and parses it into
 * an Assertion. It then checks the time window, looks up a configured certificate from the
 * signature's KeyInfo through the subclass's callback handler, verifies the signature, and finally
 * hands the assertion to the subclass's validateAssertion. The assertion joins the subject's
 * public credentials only if every step returns normally; the other validate overloads reject
 * every call.
 */
package de.dalrefen.gov2.server.metro;

import com.sun.org.apache.xml.internal.security.exceptions.XMLSecurityException;
import com.sun.org.apache.xml.internal.security.keys.KeyInfo;
import com.sun.org.apache.xml.internal.security.keys.content.X509Data;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.impl.callback.SAMLValidator;
import com.sun.xml.wss.saml.Assertion;
import com.sun.xml.wss.saml.AssertionUtil;
import com.sun.xml.wss.saml.Attribute;
import com.sun.xml.wss.saml.AttributeStatement;
import com.sun.xml.wss.saml.AuthnStatement;
import com.sun.xml.wss.saml.Conditions;
import com.sun.xml.wss.saml.SAMLException;
import com.sun.xml.wss.saml.util.SAMLUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base implementation for validating SAML assertions: checks the validity period and the
 * signature certificate, then delegates to {@link #validateAssertion(Subject, Assertion)}.
 */
public abstract class AbstractSAMLValidator implements SAMLValidator {
	
	private static final Log LOG = LogFactory.getLog(AbstractSAMLValidator.class);

	/**
	 * Any failing check throws before the add at the end, so the credential set only grows for
	 * assertions that passed all checks. The time window is checked before the signature, so an
	 * expired or not-yet-valid token is rejected without a certificate lookup.
	 * XWSSecurityException, XMLStreamException and SAMLException are wrapped in
	 * SAMLValidationException, and the first two are also logged at error level.
	 */
	@Override
	public void validate(XMLStreamReader inpAssertionStreamReader, Map runtimeProps,
			Subject refClientSubject) throws SAMLValidationException {		
		LOG.debug("validate() clientSubject: " + refClientSubject);
		Set<Principal> tmpPrincipals = refClientSubject.getPrincipals();
		Set<Object> tmpPublicCredential = refClientSubject.getPublicCredentials();
		LOG.debug("validate() principals: " + tmpPrincipals + "; publicCredential: " + tmpPublicCredential);
		try {
			Element tmpElement = SAMLUtil
					.createSAMLAssertion(inpAssertionStreamReader);
			logElement(tmpElement);
			Assertion tmpAssertion = AssertionUtil.fromElement(tmpElement);
			logAssertion(tmpAssertion);
			validateConditions(getConditions(tmpAssertion));
			validateSignatureCertificate(tmpElement);
			validateAssertion(refClientSubject, tmpAssertion);
			// Subject.getPublicCredentials returns a set backed by the subject, so this add is
			// visible to every holder of the same Subject.
			tmpPublicCredential.add(tmpAssertion);
		} catch (XWSSecurityException ex) {
			LOG.error("validate() ", ex);
			throw new SAMLValidationException(ex);
		} catch (XMLStreamException ex) {
			LOG.error("validate() ", ex);
			throw new SAMLValidationException(ex);
		} catch (SAMLException ex) {
			throw new SAMLValidationException(ex);
		}
	}

	/**
	 * Returns the callback handler used to look up the signature verification certificates.
	 */
	protected abstract AbstractCallbackHandler getCallbackHandler() throws XWSSecurityException;

	/**
	 * Only the first ds:Signature descendant in document order and the first KeyInfo under it are
	 * read. A KeyValue is checked before X509Data, so when both are present the raw public key
	 * decides. With X509Data, the certificate named or embedded in the assertion is kept only if
	 * the configured lookup by its public key returns an equal certificate. The chosen
	 * certificate's public key then verifies the signature.
	 */
	protected void validateSignatureCertificate(Element assertion) throws XWSSecurityException, SAMLValidationException {
		NodeList signatureNodes = assertion.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		if (signatureNodes.getLength() == 0)
			throw new XWSSecurityException("Element does not contain a signature");
		NodeList keyInfoNodes = ((Element) signatureNodes.item(0)).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
		if (keyInfoNodes.getLength() == 0)
			throw new XWSSecurityException("Signature does not contain key info");
		X509Certificate tmpSignatureCertificate = null;
		try {
			Element keyInfoElem = (Element) keyInfoNodes.item(0);
			KeyInfo keyInfo = new KeyInfo(keyInfoElem, null);
			if (keyInfo.containsKeyValue()) {
				PublicKey tmpPublicKey = keyInfo.itemKeyValue(0).getPublicKey();
				tmpSignatureCertificate = getCallbackHandler().getSignatureVerificationCertificate(tmpPublicKey, null);
			} else if (keyInfo.containsX509Data()) {
				// If an SKI or issuer/serial lookup found nothing, this is null; the getPublicKey
				// call below then throws NullPointerException, which the catch turns into
				// XWSSecurityException.
				X509Certificate tmpSignatureCertificateFromAssertion = resolveX509Data(keyInfo.itemX509Data(0));
				PublicKey tmpPublicKey = tmpSignatureCertificateFromAssertion.getPublicKey();
				X509Certificate tmpSignatureCertificateFromConfig = getCallbackHandler().getSignatureVerificationCertificate(tmpPublicKey, null);
				// the certificate from the assertion is only accepted if it is also configured
				if (tmpSignatureCertificateFromAssertion.equals(tmpSignatureCertificateFromConfig))
					tmpSignatureCertificate = tmpSignatureCertificateFromAssertion;
			} else {
				throw new XWSSecurityException("Unsupported Key Information");
			}
		}
		catch (XMLSecurityException | RuntimeException e) {
			throw new XWSSecurityException(e);
		}
		// Null here means the KeyValue lookup found no configured certificate, or the X509Data
		// certificate did not equal the configured one.
		if (tmpSignatureCertificate == null) {
			LOG.error("validateSignatureCertificate() no signature verification certificate found");
			throw new SAMLValidationException("no signature verification certificate found");
		}
		if (!SAMLUtil.verifySignature(assertion, tmpSignatureCertificate.getPublicKey())) {
			LOG.error("validateSignatureCertificate() signature of the SAML assertion could not be verified");
			throw new SAMLValidationException("signature of the SAML assertion could not be verified");
		}
	}

	/**
	 * Resolves the first X509Data item, trying in order a certificate, a subject key identifier,
	 * and an issuer with serial number. An embedded certificate is returned as found and is not
	 * checked against configuration here. The other two forms are looked up among the configured
	 * certificates and may return null.
	 */
	private X509Certificate resolveX509Data(X509Data x509Data) throws XWSSecurityException {
		// normalize merges adjacent text nodes and drops empty ones in this subtree, so each child
		// value is read from a single text node.
		x509Data.getElement().normalize();
		try {
			if (x509Data.containsCertificate()) {
				return x509Data.itemCertificate(0).getX509Certificate();
			} else if (x509Data.containsSKI()) {
				byte[] keyIdentifier = x509Data.itemSKI(0).getSKIBytes(); 
				return getCallbackHandler().getSignatureVerificationCertificate(keyIdentifier, null);
			} else if (x509Data.containsIssuerSerial()) {
				String issuerName = x509Data.itemIssuerSerial(0).getIssuerName();
				BigInteger serialNumber = x509Data.itemIssuerSerial(0).getSerialNumber();
				return getCallbackHandler().getSignatureVerificationCertificate(issuerName, serialNumber, null);
			} else {
				throw new XWSSecurityException("Unsupported child element of X509Data encountered");
			}
		}
		catch (XMLSecurityException | RuntimeException e) {
			throw new XWSSecurityException(e);
		}
	}

	/**
	 * Validates a given SAML assertion.
	 * @param refClientSubject the client subject
	 * @param inpAssertion the assertion to validate
	 * @throws SAMLValidationException if validation fails
	 */
	protected abstract void validateAssertion(Subject refClientSubject,
			Assertion inpAssertion) throws SAMLValidationException;

	/**
	 * The assertion's Conditions, or null when it carries none. The SAML assertions of the Metro
	 * runtime wrap the missing element without a null check and throw NullPointerException then.
	 */
	private static Conditions getConditions(Assertion inpAssertion) {
		try {
			return inpAssertion.getConditions();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Each bound is optional, and a missing bound is treated as open. notBefore is inclusive and
	 * notOnOrAfter exclusive. Example in epoch milliseconds with notBefore 1000 and notOnOrAfter
	 * 2000: now 1000 and now 1999 pass, while now 999 and now 2000 throw. A null Conditions gives
	 * two null bounds and always passes.
	 */
	protected void validateConditions(Conditions inpConditions) throws SAMLValidationException {
		Date tmpNotBefore = inpConditions == null ? null : inpConditions.getNotBeforeDate();
		Date tmpNotOnOrAfter = inpConditions == null ? null : inpConditions.getNotOnOrAfterDate();
		LOG.debug("validateConditions() notBefore=" + tmpNotBefore + "; notOnOrAfter=" + tmpNotOnOrAfter);
		// One clock reading serves every comparison and the error message, so they agree with each
		// other.
		long someTime = System.currentTimeMillis();
		if (tmpNotBefore == null) {
			if (tmpNotOnOrAfter == null || someTime < tmpNotOnOrAfter.getTime())
				return;
		} else {
			if (tmpNotOnOrAfter == null) {
				if (someTime >= tmpNotBefore.getTime())
					return;
			} else if (someTime >= tmpNotBefore.getTime() && someTime < tmpNotOnOrAfter.getTime())
				return;
		}
		throw new SAMLValidationException("SAML-Token not yet valid or not valid any more, notBefore: " + tmpNotBefore + ", notOnOrAfter" + tmpNotOnOrAfter + ", now: " + new Date(someTime));
	}

	/**
	 * Serializes the element with an identity Transformer only when debug logging is on. A
	 * transform failure is logged at info level and swallowed. A factory configuration error is
	 * not caught and propagates out of validate.
	 */
	protected void logElement(Element inpElement) throws TransformerFactoryConfigurationError {
		if (LOG.isDebugEnabled()) {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer trans = tf.newTransformer();
				trans.transform(new DOMSource(inpElement), new StreamResult(os));
				LOG.debug("logElement() SAML node : " + os.toString());
			} catch (TransformerException e1) {
				LOG.info("logElement() could not log the SAML assertion");
			}
		}
	}

	/**
	 * Logs the validity bounds and each statement's class. Attribute statements also log each
	 * attribute's names, format and values, and authentication statements log their string form.
	 * Unlike logElement, this method is not guarded by isDebugEnabled, so the statements are
	 * walked even when debug output is off.
	 */
	protected void logAssertion(Assertion inpAssertion) {
		Conditions tmpConditions = getConditions(inpAssertion);
		Date tmpNotBefore = tmpConditions == null ? null : tmpConditions.getNotBeforeDate();
		LOG.debug("logAssertion() notBefore: " + tmpNotBefore);
		Date tmpNotOnOrAfter = tmpConditions == null ? null : tmpConditions.getNotOnOrAfterDate();
		LOG.debug("logAssertion() notOnOrAfter: " + tmpNotOnOrAfter);
		LOG.debug("logAssertion() inspecting statements: " + inpAssertion.getStatements());

		for (Object tmpStatement : inpAssertion.getStatements()) {
			LOG.debug("logAssertion() statement: " + tmpStatement + "; class: " + tmpStatement.getClass());
			if (tmpStatement instanceof AttributeStatement) {
				AttributeStatement tmpAttributeStatement = (AttributeStatement) tmpStatement;
				for (Attribute tmpAttribute : tmpAttributeStatement.getAttributes()) {
					LOG.debug("logAssertion() attribute name:         " + tmpAttribute.getName());
					LOG.debug("logAssertion() attribute friendlyName: " + tmpAttribute.getFriendlyName());
					LOG.debug("logAssertion() attribute nameFormat:   " + tmpAttribute.getNameFormat());
					LOG.debug("logAssertion() attribute attributes:   " + tmpAttribute.getAttributes());
					for (Object tmpObject : tmpAttribute.getAttributes()) {
						// An attribute value that is a DOM node is logged by its first child's
						// node value, or null when it has no child; any other value is logged by
						// toString.
						if (tmpObject instanceof Node) {
							Node tmpNode = (Node)tmpObject;
							LOG.debug("logAssertion() tmpAttribute.getAttributes().getFirstChild() :   " + (tmpNode.getFirstChild() == null ? null : tmpNode.getFirstChild().getNodeValue()));
						} else {
							LOG.debug("logAssertion() tmpAttribute.getAttributes().toString() :   " + tmpObject);
						}
					}
				}
			}
			if (tmpStatement instanceof AuthnStatement) {
				AuthnStatement tmpAuthnStatement = (AuthnStatement) tmpStatement;
				LOG.debug("logAssertion() AuthnStatement: " + tmpAuthnStatement);
			}
		}
	}

	/**
	 * These deprecated entry points are unsupported and every call throws
	 * UnsupportedOperationException, so callers must use the reader overload that takes runtime
	 * properties and a subject.
	 */
	@Deprecated
	@Override
	public void validate(Element assertion, Map runtimeProps,
			Subject clientSubject) throws SAMLValidationException {
		throw new UnsupportedOperationException(
				"SafeSamlValidator : Operation Should not be Called1.");
	}

	@Deprecated
	@Override
	public void validate(Element assertion) throws SAMLValidationException {
		throw new UnsupportedOperationException(
				"SafeSamlValidator : Operation Should not be Called2.");
	}

	@Deprecated
	@Override
	public void validate(XMLStreamReader assertion)
			throws SAMLValidationException {
		throw new UnsupportedOperationException(
				"SafeSamlValidator : Operation Should not be Called3.");
	}
}
