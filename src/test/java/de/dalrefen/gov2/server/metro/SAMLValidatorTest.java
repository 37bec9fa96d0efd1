/*
 * Unit tests for the Metro SAML and callback-handler support, built on a self-signed RSA
 * certificate and key pair made once in keys() and read by the nested ServiceHandler through
 * static fields. Assertions are built as XML text, enveloped-signed with the JDK XML signature
 * API, serialized, and handed to TestValidator through a StAX reader. The tests then check which
 * assertions end up as credentials in the Subject and which raise SAMLValidationException. Other
 * tests call the handler directly with key callbacks and check the distinguished-name comparison
 * and the fallback that picks an encryption certificate from a Subject.
 */
package de.dalrefen.gov2.server.metro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.impl.callback.CertificateValidationCallback;
import com.sun.xml.wss.impl.callback.DecryptionKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureVerificationKeyCallback;
import com.sun.xml.wss.impl.callback.SAMLAssertionValidator.SAMLValidationException;
import com.sun.xml.wss.saml.Assertion;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The service's callback handler supplies the configured keys for the Metro key callbacks,
 * and AbstractSAMLValidator accepts a SAML 2.0 assertion signed with a certificate the service's
 * callback handler is configured with, within its validity window, and rejects an expired one and
 * one signed by another key.
 */
class SAMLValidatorTest {

	/**
	 * One minute in milliseconds, the unit for the validity windows built in the assertion tests.
	 */
	private static final long MINUTE = 60000;
	private static KeyPair trustedKeys;
	private static X509Certificate trusted;

	/** The service's callback handler, configured with one signature verification certificate. */
	static class ServiceHandler extends AbstractServiceCallbackHandler {
		ServiceHandler() throws XWSSecurityException {
			super("test", new Properties(), TestValidator.class);
		}

		@Override
		protected Collection<X509Certificate> getSignatureVerificationCertificates() {
			return Collections.singletonList(trusted);
		}

		@Override
		protected Map<X509Certificate, PrivateKey> getTransportDecryptionCertificatesAndKeys() {
			return Collections.singletonMap(trusted, trustedKeys.getPrivate());
		}

		@Override
		protected CertificateValidationCallback.CertificateValidator getCertificateValidator() {
			// Trust is decided by certificate equality with the one generated certificate, so any
			// other certificate is refused even if its subject name is the same.
			return certificate -> trusted.equals(certificate);
		}
	}

	/**
	 * validateAssertion is left empty, so the outcomes seen in the tests come only from the checks
	 * AbstractSAMLValidator makes before calling it.
	 */
	public static class TestValidator extends AbstractSAMLValidator {
		@Override
		protected AbstractCallbackHandler getCallbackHandler() throws XWSSecurityException {
			return new ServiceHandler();
		}

		@Override
		protected void validateAssertion(final Subject refClientSubject, final Assertion inpAssertion) {
			// no rules beyond the base checks
		}
	}

	/**
	 * Self-signed: subject and issuer are the same CN, serial 1, valid from one hour before to one
	 * hour after creation. Every certificate from this helper has serial 1, so a foreign
	 * certificate with the CN sts.test differs from the trusted one only in its key.
	 */
	private static X509Certificate certificate(final KeyPair keys, final String name) throws Exception {
		final X500Name dn = new X500Name("CN=" + name);
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 3600000), new Date(System.currentTimeMillis() + 3600000), dn,
				keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	/**
	 * Same as the other overload, plus a critical KeyUsage extension carrying the given KeyUsage
	 * bit mask, such as KeyUsage.keyEncipherment.
	 */
	private static X509Certificate certificate(final KeyPair keys, final String name, final int keyUsage) throws Exception {
		final X500Name dn = new X500Name("CN=" + name);
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 3600000), new Date(System.currentTimeMillis() + 3600000), dn,
				keys.getPublic()).addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage))
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	/**
	 * Formats as a UTC xs:dateTime with whole seconds, so milliseconds are cut off; a time at
	 * 12:00:05.900 UTC is written as 12:00:05Z.
	 */
	private static String time(final long millis) {
		final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** A SAML 2.0 assertion valid from notBefore to notOnOrAfter, enveloped-signed with the given key. */
	private static String assertion(final KeyPair keys, final X509Certificate cert, final long notBefore,
			final long notOnOrAfter) throws Exception {
		// The Conditions element takes its NotBefore from the same instant that is also used as
		// the IssueInstant.
		return assertion(keys, cert, notBefore,
				"<saml2:Conditions NotBefore=\"" + time(notBefore) + "\" NotOnOrAfter=\"" + time(notOnOrAfter) + "\"/>");
	}

	/** The same with the given Conditions element, or none for "". */
	private static String assertion(final KeyPair keys, final X509Certificate cert, final long issued,
			final String conditions) throws Exception {
		final String xml = "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_a1\" IssueInstant=\""
				+ time(issued) + "\" Version=\"2.0\"><saml2:Issuer>sts.test</saml2:Issuer>"
				+ "<saml2:Subject><saml2:NameID>alice</saml2:NameID></saml2:Subject>"
				+ conditions
				+ "</saml2:Assertion>";
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		final Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		final Element root = doc.getDocumentElement();
		// Registers ID as a DOM ID attribute; without it the same-document reference "#_a1" cannot
		// be resolved and signing fails.
		root.setIdAttributeNS(null, "ID", true);
		final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		final KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The XML string has no whitespace between elements, so the first child is Issuer and its
		// next sibling is Subject; the Signature is therefore inserted between Issuer and Subject,
		// where the SAML 2.0 schema places it. This holds whether or not a Conditions element
		// follows.
		final DOMSignContext ctx = new DOMSignContext(keys.getPrivate(), root, root.getFirstChild().getNextSibling());
		// Enveloped transform followed by exclusive canonicalization, SHA-256 digest and
		// RSA-SHA256 signature; the KeyInfo carries the given certificate in X509Data, which may
		// belong to a different key than the one that signs.
		fac.newXMLSignature(fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
				Collections.singletonList(fac.newReference("#_a1", fac.newDigestMethod(DigestMethod.SHA256, null),
						java.util.Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
								fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
						null, null))),
				kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))))).sign(ctx);
		final StringWriter out = new StringWriter();
		// The signature must be complete before serialization, because any change to the text
		// afterwards breaks the digest; the tampering test relies on exactly that.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	/**
	 * nextTag() moves the reader past the start of the document to the Assertion start element,
	 * which is where validate is handed the stream. The empty map stands for the runtime
	 * properties, and the returned Subject holds whatever the validator added as credentials.
	 */
	private static Subject validate(final String assertion) throws Exception {
		final XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(assertion));
		reader.nextTag();
		final Subject subject = new Subject();
		new TestValidator().validate(reader, new HashMap<Object, Object>(), subject);
		return subject;
	}

	/**
	 * Shared so that tests can make extra key pairs, such as the foreign signer, without setting
	 * up a new generator.
	 */
	private static KeyPairGenerator gen;

	@BeforeAll
	static void keys() throws Exception {
		gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		trustedKeys = gen.generateKeyPair();
		trusted = certificate(trustedKeys, "sts.test");
	}

	@Test
	void handlerSuppliesTheConfiguredKeysAndRefusesToSign() throws Exception {
		final ServiceHandler handler = new ServiceHandler();
		// getName() returns the issuer in RFC 2253 form; the issuer/serial requests below use this
		// string with the certificate's serial of 1.
		final String issuer = trusted.getIssuerX500Principal().getName();
		final DecryptionKeyCallback.X509IssuerSerialBasedRequest byIssuer = new DecryptionKeyCallback.X509IssuerSerialBasedRequest(
				issuer, trusted.getSerialNumber());
		// The thumbprint is the SHA-1 digest of the DER-encoded certificate.
		final DecryptionKeyCallback.ThumbprintBasedRequest byThumbprint = new DecryptionKeyCallback.ThumbprintBasedRequest(
				MessageDigest.getInstance("SHA-1").digest(trusted.getEncoded()));
		// Serial 10 does not match the certificate's serial 1, so this request must stay without a
		// key even though the issuer matches.
		final DecryptionKeyCallback.X509IssuerSerialBasedRequest otherSerial = new DecryptionKeyCallback.X509IssuerSerialBasedRequest(
				issuer, BigInteger.TEN);
		final SignatureVerificationKeyCallback.X509IssuerSerialBasedRequest verify = new SignatureVerificationKeyCallback.X509IssuerSerialBasedRequest(
				issuer, trusted.getSerialNumber());
		// All four callbacks are handled in one call; each request object is filled in place and
		// inspected afterwards.
		handler.handle(new Callback[] { new DecryptionKeyCallback(byIssuer), new DecryptionKeyCallback(byThumbprint),
				new DecryptionKeyCallback(otherSerial), new SignatureVerificationKeyCallback(verify) });
		assertEquals(trustedKeys.getPrivate(), byIssuer.getPrivateKey());
		assertEquals(trustedKeys.getPrivate(), byThumbprint.getPrivateKey());
		assertNull(otherSerial.getPrivateKey());
		assertEquals(trusted, verify.getX509Certificate());
		// The service handler gives out no signing key: a SignatureKeyCallback is expected to
		// throw UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> handler.handle(
				new Callback[] { new SignatureKeyCallback(new SignatureKeyCallback.DefaultPrivKeyCertRequest()) }));
	}

	@Test
	void acceptsOnlyCurrentAssertionsSignedWithTheConfiguredCertificate() throws Exception {
		final KeyPair foreignKeys = gen.generateKeyPair();
		final long now = System.currentTimeMillis();

		// The window runs from one minute ago to five minutes ahead, so the current time lies
		// inside it and the assertion is expected to be stored as a public credential of the
		// Subject.
		final Subject subject = validate(assertion(trustedKeys, trusted, now - MINUTE, now + 5 * MINUTE));
		assertEquals(1, subject.getPublicCredentials(Assertion.class).size());

		final SAMLValidationException expired = assertThrows(SAMLValidationException.class,
				() -> validate(assertion(trustedKeys, trusted, now - 10 * MINUTE, now - MINUTE)));
		assertTrue(expired.getMessage().contains("not valid any more"), expired.getMessage());
		final SAMLValidationException foreign = assertThrows(SAMLValidationException.class,
				() -> validate(assertion(foreignKeys, certificate(foreignKeys, "sts.test"), now - MINUTE, now + 5 * MINUTE)));
		assertTrue(foreign.getMessage().contains("no signature verification certificate"), foreign.getMessage());
		// Changing the signed NameID text after signing leaves the signature in place but changes
		// the digested content, so verification must fail rather than the key lookup.
		final String tampered = assertion(trustedKeys, trusted, now - MINUTE, now + 5 * MINUTE).replace("alice", "mallory");
		final SAMLValidationException changed = assertThrows(SAMLValidationException.class, () -> validate(tampered));
		assertTrue(changed.getMessage().contains("could not be verified"), changed.getMessage());
	}

	@Test
	void distinguishedNamesWithRepeatedRdnsMustMatchInCount() throws Exception {
		final ServiceHandler handler = new ServiceHandler();
		// Repeated RDNs count: the same RDNs in another order are equal, but two OU=a and one O=b
		// against one OU=a and two O=b are unequal, although both hold the same set of distinct
		// RDNs.
		assertTrue(handler.equalsDN("OU=a,OU=a,O=b", "O=b,OU=a,OU=a"));
		assertFalse(handler.equalsDN("OU=a,OU=a,O=b", "OU=a,O=b,O=b"));
	}

	@Test
	void subjectFallbackPrefersTheKeyEnciphermentCertificate() throws Exception {
		// Both certificates share the same key pair and differ only in their KeyUsage bit and CN,
		// so only the key usage can decide which one is picked.
		final X509Certificate signing = certificate(trustedKeys, "sts.sign", KeyUsage.digitalSignature);
		final X509Certificate encryption = certificate(trustedKeys, "sts.enc", KeyUsage.keyEncipherment);
		final Subject subject = new Subject();
		subject.getPublicCredentials().add(signing);
		subject.getPublicCredentials().add(encryption);
		assertEquals(encryption, AbstractCallbackHandler.getEncryptionCertificateFromSubject(subject));
	}

	@Test
	void acceptsASignedAssertionWithoutConditions() throws Exception {
		// An empty string leaves the Conditions element out entirely; such an assertion is
		// expected to be accepted with no validity window checked.
		final Subject subject = validate(assertion(trustedKeys, trusted, System.currentTimeMillis(), ""));
		assertEquals(1, subject.getPublicCredentials(Assertion.class).size());
	}
}
