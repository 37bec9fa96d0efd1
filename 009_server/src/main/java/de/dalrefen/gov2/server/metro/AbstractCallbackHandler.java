package de.dalrefen.gov2.server.metro;

import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.core.reference.X509SubjectKeyIdentifier;
import com.sun.xml.wss.impl.callback.CertificateValidationCallback;
import com.sun.xml.wss.impl.callback.DecryptionKeyCallback;
import com.sun.xml.wss.impl.callback.EncryptionKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureVerificationKeyCallback;
import com.sun.xml.wss.impl.misc.DefaultCallbackHandler;

import de.dalrefen.gov2.server.Helper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Stellt eine abstrakte Implementierung für einen CallbackHandler zur Verfügung, welcher alle sicherheitsrelevanten
 * Callbacks der Metro Implementierung behandelt. Subklassen implementieren die abstrakten Methoden auf jeweils ereignis-
 * spezifische Art und Weise. Hierbei handelt es sich um Fragen wie das Zertifikat des Clients, das Zertifikat für eine
 * Antwort etc.
 *
 */
public abstract class AbstractCallbackHandler implements CallbackHandler {
	/**
	 * Die Przessor-spezifische Instanz von <link>org.apache.commons.logging.Log</link>.
	 */
	protected Log log;

	/**
	 * Der Standard-CallbackHandler der Metro Implementierung, an welchen bestimmte Aufrufe delegiert werden.
	 */
	protected CallbackHandler defaultCallbackHandler;

	/**
	 * Privater Konstruktor zur Vereitelung einer leeren Instanziierung.
	 */
	@SuppressWarnings("unused")
	private AbstractCallbackHandler() {
	};

	/**
	 * 
	 * Instantiiert einen benutzerdefinierten CallbackHandler für die Metro-Implementierung, dazu gehören
	 * 
	 * <ol>
	 * <li>Ein eindeutiger Zeichenkette, welche dem Error Log Eintrag Quelle dient
	 * <li>Eine benutzerdefinierte Properties-Instanz mit benötigen Einstellungen der Metro Implemtierung
	 * <li>Die Klasse, welche für die Validierung der SAML-Zertifikate herangezogen wird
	 * </ol>
	 * 
	 * @param inpLogSuffix
	 *          Eindeutige Zeichenkette für den Error-Log-Eintrag Quelle
	 * @param inpDefaultCallbackHandlerProperties
	 *          Benutzerdefinierte Properties-Instanz mit den benötigen Einstellungen der Metro Implemtierung
	 * @param inpSAMLValidatorClass
	 *          Klasse, welche für die Validierung der SAML-Zertifikate herangezogen wird
	 * @throws XWSSecurityException
	 *           Schlägt die Instantiierung des Default CallbackHandlers der Metro Implemtierung fehl, so wird diese
	 *           Exception geworfen.
	 */
	public AbstractCallbackHandler(String inpLogSuffix, Properties inpDefaultCallbackHandlerProperties,
			Class<? extends AbstractSAMLValidator> inpSAMLValidatorClass) throws XWSSecurityException {
		super();
		// The suffix keeps the loggers of different subclasses apart; the suffix "client" gives
		// the logger name "de.dalrefen.gov2.server.metro.AbstractCallbackHandler#client".
		log = LogFactory.getLog(AbstractCallbackHandler.class.getName() + "#" + inpLogSuffix);
		log.debug("AbstractCallbackHandler initializing");
		// The passed Properties become the defaults of a new instance, so the caller's object is
		// never modified. The saml.validator entry added below shadows any value of the same key
		// in it. Entries of the passed instance are visible only through getProperty, not through
		// get or iteration of the new instance. A null argument yields an instance without
		// defaults.
		Properties tmpDefaultCallbackHandlerProperties = new Properties(inpDefaultCallbackHandlerProperties);
		if (inpSAMLValidatorClass != null) {
			String tmpSAMLValidatorClassName = inpSAMLValidatorClass.getName();
			log.debug("AbstractCallbackHandler() using SAMLValidator class " + tmpSAMLValidatorClassName);
			// Set only when a validator class was given. Through the Properties defaults this
			// overrides a saml.validator entry in the caller's Properties without changing it.
			tmpDefaultCallbackHandlerProperties.put("saml.validator", tmpSAMLValidatorClassName);
		}
		/*
		 * Instantiiere den Metro Default Callback Handler mit den übergebenen Eigenschaften.
		 */
		defaultCallbackHandler = new DefaultCallbackHandler("server", tmpDefaultCallbackHandlerProperties);
	}

	/**
	 * 
	 * Instantiiert einen benutzerdefinierten CallbackHandler für die Metro-Implementierung, dazu gehören
	 * 
	 * <ol>
	 * <li>Ein eindeutiger Zeichenkette, welche dem Error Log Eintrag Quelle dient
	 * <li>Eine benutzerdefinierte Properties-Instanz mit benötigen Einstellungen der Metro Implemtierung
	 * </ol>
	 * 
	 * @param inpLogSuffix
	 *          Eindeutige Zeichenkette für den Error-Log-Eintrag Quelle
	 * @param inpDefaultCallbackHandlerProperties
	 *          Benutzerdefinierte Properties-Instanz mit den benötigen Einstellungen der Metro Implemtierung
	 * @throws XWSSecurityException
	 *           Schlägt die Instantiierung des Default CallbackHandlers der Metro Implemtierung fehl, so wird diese
	 *           Exception geworfen.
	 */
	public AbstractCallbackHandler(String inpLogSuffix, Properties inpDefaultCallbackHandlerProperties)
			throws XWSSecurityException {
		// Without a validator class no saml.validator entry is added, so only a value already
		// present in the passed Properties, if any, reaches the default handler.
		this(inpLogSuffix, inpDefaultCallbackHandlerProperties, null);
	}

	/**
	 * Liefert einen Instanz des <link>com.sun.xml.wss.impl.callback.CertificateValidationCallback.CertificateValidator</link>,
	 * welcher in der Lage ist, X509-Certificate zu validieren.
	 * 
	 * @return Instanz des <link>com.sun.xml.wss.impl.callback.CertificateValidationCallback.CertificateValidator</link>
	 */
	protected abstract CertificateValidationCallback.CertificateValidator getCertificateValidator();

	/**
	 * Handles the callbacks one after another in array order. Key and validation callbacks go to
	 * the template methods below, and every other type is passed on to the Metro default handler.
	 * An exception from any callback ends the loop, so later callbacks in the same array stay
	 * unhandled.
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback tmpCallback : callbacks) {
			log.debug("handle() callback erhalten: " + tmpCallback);
			if (tmpCallback instanceof DecryptionKeyCallback) {
				handleDecryptionKeyCallback((DecryptionKeyCallback) tmpCallback);
			} else if (tmpCallback instanceof SignatureVerificationKeyCallback) {
				handleSignatureVerificationKeyCallback((SignatureVerificationKeyCallback) tmpCallback);
			} else if (tmpCallback instanceof SignatureKeyCallback) {
				handleSignatureKeyCallback((SignatureKeyCallback) tmpCallback);
			} else if (tmpCallback instanceof EncryptionKeyCallback) {
				handleEncryptionKeyCallback((EncryptionKeyCallback) tmpCallback);
			} else if (tmpCallback instanceof CertificateValidationCallback) {
				handleCertificateValidationCallback((CertificateValidationCallback) tmpCallback);
			} else {
				log.debug("handle() callback wird an defaultCallbackHandler delegiert: " + tmpCallback);
				// The one-element array makes the default handler see only this callback, never
				// the ones this class has already handled.
				Callback[] tmpDelegateCallbacks = { tmpCallback };
				defaultCallbackHandler.handle(tmpDelegateCallbacks);
			}
		}
	}

	/**
	 * Liefert-Templating Methode für Callbacks vom Typ DecryptionKeyCallback
	 * 
	 * @param inpCallback
	 *          Der Callback
	 * @throws UnsupportedCallbackException
	 *           unsupported callback
	 */
	protected void handleDecryptionKeyCallback(DecryptionKeyCallback inpCallback) throws UnsupportedCallbackException {
		// Each request type maps to exactly one lookup method. The returned key is stored on the
		// request as it is, including null, which this method does not check.
		DecryptionKeyCallback.Request tmpCallbackRequest = inpCallback.getRequest();
		if (tmpCallbackRequest instanceof DecryptionKeyCallback.X509SubjectKeyIdentifierBasedRequest) {
			DecryptionKeyCallback.X509SubjectKeyIdentifierBasedRequest tmpRequest = (DecryptionKeyCallback.X509SubjectKeyIdentifierBasedRequest) tmpCallbackRequest;
			byte[] tmpSubjectKeyIdentifier = tmpRequest.getSubjectKeyIdentifier();
			// The SKI is logged as ':'-separated hex through toHexString, unlike the signature
			// verification path.
			log.debug("handleDecryptionKeyCallback() gefunden " + tmpRequest.getClass().getName()
					+ " mit subject identifier " + toHexString(tmpSubjectKeyIdentifier));
			PrivateKey tmpPrivateKey = getTransportDecryptionKey(tmpSubjectKeyIdentifier, inpCallback);
			tmpRequest.setPrivateKey(tmpPrivateKey);
		} else if (tmpCallbackRequest instanceof DecryptionKeyCallback.X509IssuerSerialBasedRequest) {
			DecryptionKeyCallback.X509IssuerSerialBasedRequest tmpRequest = (DecryptionKeyCallback.X509IssuerSerialBasedRequest) tmpCallbackRequest;
			String tmpIssuerName = tmpRequest.getIssuerName();
			BigInteger tmpSerialNumber = tmpRequest.getSerialNumber();
			log.debug("handleDecryptionKeyCallback() gefunden " + tmpRequest.getClass().getName() + " mit IssuerName: "
					+ tmpIssuerName + " Serial: " + tmpSerialNumber);
			PrivateKey tmpPrivateKey = getTransportDecryptionKey(tmpIssuerName, tmpSerialNumber, inpCallback);
			tmpRequest.setPrivateKey(tmpPrivateKey);
		} else if (tmpCallbackRequest instanceof DecryptionKeyCallback.X509CertificateBasedRequest) {
			DecryptionKeyCallback.X509CertificateBasedRequest tmpRequest = (DecryptionKeyCallback.X509CertificateBasedRequest) tmpCallbackRequest;
			X509Certificate cert = tmpRequest.getX509Certificate();
			// The message is built before log.debug is called, so the certificate must not be null
			// even when debug logging is off.
			log.debug("handleDecryptionKeyCallback() gefunden " + tmpRequest.getClass().getName() + " mit subjectDN:"
					+ cert.getSubjectDN());
			PrivateKey tmpPrivateKey = getTransportDecryptionKey(cert, inpCallback);
			tmpRequest.setPrivateKey(tmpPrivateKey);
		} else if (tmpCallbackRequest instanceof DecryptionKeyCallback.ThumbprintBasedRequest) {
			DecryptionKeyCallback.ThumbprintBasedRequest tmpRequest = (DecryptionKeyCallback.ThumbprintBasedRequest) tmpCallbackRequest;
			byte[] tmpThumbprintIdentifier = tmpRequest.getThumbprintIdentifier();
			log.debug("handleDecryptionKeyCallback() gefunden " + tmpRequest.getClass().getName() + " mit thumbprint: "
					+ toHexString(tmpThumbprintIdentifier));
			PrivateKey tmpPrivateKey = getTransportDecryptionKeyForThumbprint(tmpThumbprintIdentifier, inpCallback);
			tmpRequest.setPrivateKey(tmpPrivateKey);
		} else if (tmpCallbackRequest instanceof DecryptionKeyCallback.PublicKeyBasedPrivKeyRequest) {
			DecryptionKeyCallback.PublicKeyBasedPrivKeyRequest tmpRequest = (DecryptionKeyCallback.PublicKeyBasedPrivKeyRequest) tmpCallbackRequest;
			PublicKey tmpPublicKey = tmpRequest.getPublicKey();
			log.debug("handleDecryptionKeyCallback() gefunden " + tmpRequest.getClass().getName() + " mit publicKey: "
					+ tmpPublicKey);
			PrivateKey tmpPrivateKey = getTransportDecryptionKey(tmpPublicKey, inpCallback);
			tmpRequest.setPrivateKey(tmpPrivateKey);
		} else {
			// Any other request type is logged as an error and rejected. The exception carries no
			// callback, because its first constructor argument is null.
			log.error("handleDecryptionKeyCallback() request not supported. Please implement: "
					+ tmpCallbackRequest.getClass().getName());
			throw new UnsupportedCallbackException(null, "Request not supported. Please implement: "
					+ tmpCallbackRequest.getClass().getName());
		}
	}

	/**
	 * Abstrakte Methode zur Bestimmung des private keys für die Entschlüsselung der Nachricht
	 * <p>
	 * Folgende Möglichkeiten zur Bestimmung des privaten Keys sind vorgesehen:
	 * <ol>
	 * <li>Subject Identifier
	 * <li>Issuer (Name des Ausstellers des Zertifikates)
	 * <li>X.509 Zertifikat
	 * <li>Thumbprint
	 * <li>Public Key des Empfängerzertifikates
	 * </ol>
	 * Je nach Art der Anfrage wird eine der Methoden dieser Methodenfamilie angesprochen.
	 * 
	 * @param inpSubjectKeyIdentifier
	 *          SKI (Subject Key Identifier des Keystore Zertifikates)
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Instanz des Private Keys, welcher zur Entschlüsselung herangezogen wird
	 */
	protected abstract PrivateKey getTransportDecryptionKey(byte[] inpSubjectKeyIdentifier,
			DecryptionKeyCallback inpCallback);

	/**
	 * <p>
	 * Abstrakte Methode zur Bestimmung des private keys für die Entschlüsselung der Nachricht
	 * <p>
	 * Folgende Möglichkeiten zur Bestimmung des privaten Keys sind vorgesehen:
	 * <ol>
	 * <li>Subject Identifier
	 * <li>Issuer (Name des Ausstellers des Zertifikates)
	 * <li>X.509 Zertifikat
	 * <li>Thumbprint
	 * <li>Public Key des Empfängerzertifikates
	 * </ol>
	 * Je nach Art der Anfrage wird eine der Methoden dieser Methodenfamilie angesprochen.
	 * 
	 * @param inpIssuerName
	 *          Name des Ausstellers (Zertifikates)
	 * @param inpSerialNumber
	 *          Seriennummer des Zertifikates
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Instanz des Private Keys, welcher zur Entschlüsselung herangezogen wird
	 */
	protected abstract PrivateKey getTransportDecryptionKey(String inpIssuerName, BigInteger inpSerialNumber,
			DecryptionKeyCallback inpCallback);

	/**
	 * <p>
	 * Abstrakte Methode zur Bestimmung des private keys für die Entschlüsselung der Nachricht
	 * <p>
	 * Folgende Möglichkeiten zur Bestimmung des privaten Keys sind vorgesehen:
	 * <ol>
	 * <li>Subject Identifier
	 * <li>Issuer (Name des Ausstellers des Zertifikates)
	 * <li>X.509 Zertifikat
	 * <li>Thumbprint
	 * <li>Public Key des Empfängerzertifikates
	 * </ol>
	 * Je nach Art der Anfrage wird eine der Methoden dieser Methodenfamilie angesprochen.
	 * 
	 * @param inpCertificate
	 *          Zertifikat
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Instanz des Private Keys, welcher zur Entschlüsselung herangezogen wird
	 */
	protected abstract PrivateKey getTransportDecryptionKey(X509Certificate inpCertificate,
			DecryptionKeyCallback inpCallback);

	/**
	 * <p>
	 * Abstrakte Methode zur Bestimmung des private keys für die Entschlüsselung der Nachricht
	 * <p>
	 * Folgende Möglichkeiten zur Bestimmung des privaten Keys sind vorgesehen:
	 * <ol>
	 * <li>Subject Identifier
	 * <li>Issuer (Name des Ausstellers des Zertifikates)
	 * <li>X.509 Zertifikat
	 * <li>Thumbprint
	 * <li>Public Key des Empfängerzertifikates
	 * </ol>
	 * Je nach Art der Anfrage wird eine der Methoden dieser Methodenfamilie angesprochen.
	 * 
	 * @param inpThumbprintIdentifier
	 *          Thumbprint
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Instanz des Private Keys, welcher zur Entschlüsselung herangezogen wird
	 */
	protected abstract PrivateKey getTransportDecryptionKeyForThumbprint(byte[] inpThumbprintIdentifier,
			DecryptionKeyCallback inpCallback);

	/**
	 * <p>
	 * Abstrakte Methode zur Bestimmung des private keys für die Entschlüsselung der Nachricht
	 * <p>
	 * Folgende Möglichkeiten zur Bestimmung des privaten Keys sind vorgesehen:
	 * <ol>
	 * <li>Subject Identifier
	 * <li>Issuer (Name des Ausstellers des Zertifikates)
	 * <li>X.509 Zertifikat
	 * <li>Thumbprint
	 * <li>Public Key des Empfängerzertifikates
	 * </ol>
	 * Je nach Art der Anfrage wird eine der Methoden dieser Methodenfamilie angesprochen.
	 * 
	 * @param inpPublicKey
	 *          Public Key des Empfängerzertifikates
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Instanz des Private Keys, welcher zur Entschlüsselung herangezogen wird
	 */
	protected abstract PrivateKey getTransportDecryptionKey(PublicKey inpPublicKey, DecryptionKeyCallback inpCallback);

	/**
	 * Liefert-Templating Methode für Callbacks vom Typ SignatureVerificationKeyCallback
	 * 
	 * @param inpCallback
	 *          Der Callback
	 * @throws UnsupportedCallbackException
	 *           unsupported callback
	 */
	protected void handleSignatureVerificationKeyCallback(SignatureVerificationKeyCallback inpCallback)
			throws UnsupportedCallbackException {
		SignatureVerificationKeyCallback.Request tmpCallbackRequest = inpCallback.getRequest();
		if (tmpCallbackRequest instanceof SignatureVerificationKeyCallback.X509SubjectKeyIdentifierBasedRequest) {
			SignatureVerificationKeyCallback.X509SubjectKeyIdentifierBasedRequest tmpRequest = (SignatureVerificationKeyCallback.X509SubjectKeyIdentifierBasedRequest) tmpCallbackRequest;
			byte[] tmpSubjectKeyIdentifier = tmpRequest.getSubjectKeyIdentifier();
			// This path logs the SKI through Arrays.toString as signed decimal bytes, so 0x0A 0xFF
			// appears as "[10, -1]". The decryption path logs the same kind of value as
			// ':'-separated hex, so both forms must be matched when searching the log.
			log.debug("handleSignatureVerificationKeyCallback() gefunden " + tmpRequest.getClass().getName()
					+ " mit SubjectKeyIdentifier " + Arrays.toString(tmpSubjectKeyIdentifier));
			X509Certificate tmpCertificate = getSignatureVerificationCertificate(tmpSubjectKeyIdentifier, inpCallback);
			tmpRequest.setX509Certificate(tmpCertificate);
		} else if (tmpCallbackRequest instanceof SignatureVerificationKeyCallback.X509IssuerSerialBasedRequest) {
			SignatureVerificationKeyCallback.X509IssuerSerialBasedRequest tmpRequest = (SignatureVerificationKeyCallback.X509IssuerSerialBasedRequest) tmpCallbackRequest;
			String tmpIssuerName = tmpRequest.getIssuerName();
			BigInteger tmpSerialNumber = tmpRequest.getSerialNumber();
			log.debug("handleSignatureVerificationKeyCallback() gefunden " + tmpCallbackRequest.getClass().getName()
					+ " mit IssuerName: " + tmpIssuerName + " Serial: " + tmpSerialNumber);
			X509Certificate tmpCertificate = getSignatureVerificationCertificate(tmpIssuerName, tmpSerialNumber,
					inpCallback);
			tmpRequest.setX509Certificate(tmpCertificate);
		} else if (tmpCallbackRequest instanceof SignatureVerificationKeyCallback.ThumbprintBasedRequest) {
			SignatureVerificationKeyCallback.ThumbprintBasedRequest tmpRequest = (SignatureVerificationKeyCallback.ThumbprintBasedRequest) tmpCallbackRequest;
			byte[] tmpThumbprintIdentifier = tmpRequest.getThumbprintIdentifier();
			log.debug("handleSignatureVerificationKeyCallback() gefunden " + tmpRequest.getClass().getName()
					+ " mit thumbprint: " + new String(tmpThumbprintIdentifier));
			X509Certificate tmpCertificate = getSignatureVerificationCertificateForThumbprint(tmpThumbprintIdentifier,
					inpCallback);
			tmpRequest.setX509Certificate(tmpCertificate);
		} else if (tmpCallbackRequest instanceof SignatureVerificationKeyCallback.PublicKeyBasedRequest) {
			SignatureVerificationKeyCallback.PublicKeyBasedRequest tmpRequest = (SignatureVerificationKeyCallback.PublicKeyBasedRequest) tmpCallbackRequest;
			PublicKey tmpPublicKey = tmpRequest.getPublicKey();
			log.debug("handleSignatureVerificationKeyCallback() gefunden " + tmpRequest.getClass().getName()
					+ " mit publicKey: " + tmpPublicKey);
			X509Certificate tmpCertificate = getSignatureVerificationCertificate(tmpPublicKey, inpCallback);
			tmpRequest.setX509Certificate(tmpCertificate);
		} else {
			log.error("handleSignatureVerificationKeyCallback() request not supported. Please implement: "
					+ tmpCallbackRequest.getClass().getName());
			throw new UnsupportedCallbackException(null, "Request not supported. Please implement: "
					+ tmpCallbackRequest.getClass().getName());
		}
	}

	/**
	 * Abstrakte Methode zur Bestimmung des X509 Zertifikates des Senders der Nachricht anhand dessen Public Key.
	 * 
	 * @param inpPublicKey
	 *          Public Key des Sender-Zertifikates
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Signatur Verifizierungszertifikat des Senders der Nachricht
	 */
	protected abstract X509Certificate getSignatureVerificationCertificate(PublicKey inpPublicKey,
			SignatureVerificationKeyCallback inpCallback);

	/**
	 * Abstrakte Methode zur Bestimmung des X509 Zertifikates des Senders der Nachricht.
	 * 
	 * @param inpSubjectKeyIdentifier
	 *          SKI des Zertifikates, mit welchem die Nachricht signiert wurde
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Signatur Verifizierungszertifikat des Senders der Nachricht
	 */
	protected abstract X509Certificate getSignatureVerificationCertificate(byte[] inpSubjectKeyIdentifier,
			SignatureVerificationKeyCallback inpCallback);

	/**
	 * Abstrakte Methode zur Bestimmung des X509 Zertifikates des Senders der Nachricht.
	 * 
	 * @param inpIssuerName
	 *          Name des Ausstellers des Zertifikates
	 * @param inpSerialNumber
	 *          Seriennummer des Zertifikates
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Signatur Verifizierungszertifikat des Senders der Nachricht
	 */
	protected abstract X509Certificate getSignatureVerificationCertificate(String inpIssuerName,
			BigInteger inpSerialNumber, SignatureVerificationKeyCallback inpCallback);

	/**
	 * Abstrakte Methode zur eindeutigen Identifizierung eines Zertifikates über dessen Thumbprint
	 * 
	 * @param inpThumbprintIdentifier
	 *          Thumbprint des Zertifikates
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Zertifikat, welches durch seinen eindeutigen Thumbprint eindeutig bestimmt ist
	 */
	protected abstract X509Certificate getSignatureVerificationCertificateForThumbprint(byte[] inpThumbprintIdentifier,
			SignatureVerificationKeyCallback inpCallback);

	/**
	 * Liefert-Templating Methode für Callbacks vom Typ SignatureKeyCallback
	 * 
	 * @param inpCallback
	 *          Der Callback
	 * @throws UnsupportedCallbackException
	 *           unsupported callback
	 */
	protected void handleSignatureKeyCallback(SignatureKeyCallback inpCallback) throws UnsupportedCallbackException {
		SignatureKeyCallback.Request tmpCallbackRequest = inpCallback.getRequest();
		// Only DefaultPrivKeyCertRequest is served. Key and certificate come from two separate
		// subclass calls, so the subclass has to return the certificate belonging to that private
		// key; nothing here checks that they match.
		if (tmpCallbackRequest instanceof SignatureKeyCallback.DefaultPrivKeyCertRequest) {
			SignatureKeyCallback.DefaultPrivKeyCertRequest tmpRequest = (SignatureKeyCallback.DefaultPrivKeyCertRequest) tmpCallbackRequest;
			log.debug("handleSignatureKeyCallback() gefunden " + tmpRequest.getClass().getName());
			PrivateKey tmpTransportSignaturePrivateKey = getTransportSignatureKey(inpCallback);
			tmpRequest.setPrivateKey(tmpTransportSignaturePrivateKey);
			X509Certificate tmpTransportSignatureCertificate = getTransportSignatureCertificate(inpCallback);
			tmpRequest.setX509Certificate(tmpTransportSignatureCertificate);
		} else {
			log.error("handleSignatureKeyCallback() request not supported. Please implement: "
					+ tmpCallbackRequest.getClass().getName());
			throw new UnsupportedCallbackException(null, "Request not supported. Please implement: "
					+ tmpCallbackRequest.getClass().getName());
		}
	}

	/**
	 * Abstrakte Methode zur Bestimmung des private keys für die Signierung der Antwort.
	 * 
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @see de.dalrefen.gov2.server.metro.AbstractCallbackHandler#handleSignatureKeyCallback(SignatureKeyCallback)
	 * @return private key, welcher zur Signierung der Antwort an den Client herangezogen wird
	 */
	protected abstract PrivateKey getTransportSignatureKey(SignatureKeyCallback inpCallback);

	/**
	 * Abstrakte Methode zur Bestimmung des X509-Zertifikates für die Signierung der Antwort.
	 * 
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @see de.dalrefen.gov2.server.metro.AbstractCallbackHandler#handleSignatureKeyCallback(SignatureKeyCallback)
	 * @return X509-Zertifikat zum private key, welcher zur Signierung der Antwort herangezogen wird
	 */
	protected abstract X509Certificate getTransportSignatureCertificate(SignatureKeyCallback inpCallback);

	/**
	 * Liefert-Templating Methode für Callbacks vom Typ EncryptionKeyCallback
	 * 
	 * @param inpCallback
	 *          Der Callback
	 * @throws UnsupportedCallbackException
	 *           Wird geworfen, falls der Callback nicht unterstützt wird
	 */
	protected void handleEncryptionKeyCallback(EncryptionKeyCallback inpCallback) throws UnsupportedCallbackException {
		EncryptionKeyCallback.Request tmpCallbackRequest = inpCallback.getRequest();
		// Two request types are served here: lookup by public key and lookup by alias. Only the
		// alias lookup falls back to the certificates of the Subject when the subclass returns
		// null.
		if (tmpCallbackRequest instanceof EncryptionKeyCallback.PublicKeyBasedRequest) {
			EncryptionKeyCallback.PublicKeyBasedRequest tmpRequest = (EncryptionKeyCallback.PublicKeyBasedRequest) tmpCallbackRequest;
			PublicKey tmpPublicKey = tmpRequest.getPublicKey();
			log.debug("handleEncryptionKeyCallback() gefunden " + tmpRequest.getClass().getName() + " with PublicKey "
					+ tmpPublicKey);
			X509Certificate tmpEncryptionCertificate = getEncryptionCertificate(tmpPublicKey, inpCallback);
			tmpRequest.setX509Certificate(tmpEncryptionCertificate);
		} else if (tmpCallbackRequest instanceof EncryptionKeyCallback.AliasX509CertificateRequest) {
			EncryptionKeyCallback.AliasX509CertificateRequest tmpRequest = (EncryptionKeyCallback.AliasX509CertificateRequest) tmpCallbackRequest;
			String tmpAlias = tmpRequest.getAlias();
			log.debug("handleEncryptionKeyCallback() found " + tmpRequest.getClass().getName() + " with alias: '" + tmpAlias
					+ "'");
			X509Certificate tmpEncryptionCertificate = getEncryptionCertificate(tmpAlias, inpCallback);
			// ohne Zertifikat zum Alias wird auf die Zertifikate des Subjects zurückgegriffen
			if (tmpEncryptionCertificate == null) {
				// The Subject is read from the callback's runtime properties under the key
				// "javax.security.auth.Subject". If it is absent the lookup yields null and
				// getEncryptionCertificateFromSubject returns null. A value of another type makes
				// the cast throw ClassCastException.
				Subject subject = (Subject) inpCallback.getRuntimeProperties().get("javax.security.auth.Subject");
				tmpEncryptionCertificate = getEncryptionCertificateFromSubject(subject);
			}
			// Unlike the other branches, finding no certificate raises no exception. The request
			// is left without a certificate and only a warning is logged.
			if (tmpEncryptionCertificate == null) {
				log.warn("handleEncryptionKeyCallback() no encryption certificate found");
				return;
			}
			log.debug("handleEncryptionKeyCallback() returning encryption certificate "
					+ getSubjectName(tmpEncryptionCertificate, "RFC2253"));
			tmpRequest.setX509Certificate(tmpEncryptionCertificate);
		} else {

			log.error("handleEncryptionKeyCallback() request not supported. Please implement: "
					+ tmpCallbackRequest.getClass().getName());
			throw new UnsupportedCallbackException(null, "Request not supported. Please implement: "
					+ tmpCallbackRequest.getClass().getName());
		}
	}

	/**
	 * 
	 * Abstrakte Methode zur Bestimmung des Verschlüsselungszertifikates des Empfängers der Nachricht.
	 * 
	 * @param inpPublicKey
	 *          Public Key, welches durch das Verschlüsselungszertifikat mit mathematischer Geheimhaltung korrespondiert
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Verschlüsselungszertifikat des Empfängers der Nachricht
	 */
	protected abstract X509Certificate getEncryptionCertificate(PublicKey inpPublicKey, EncryptionKeyCallback inpCallback);

	/**
	 * Abstrakte Methode zur Bestimmung des Verschlüsselungszertifikates anhand eines Alias.
	 * 
	 * @param inpAlias
	 *          A logical name associated with the <code>Certificate</code> or <code>null</code>
	 * @param inpCallback
	 *          Callback, welcher diesen Vorgang angestoßen hat
	 * @return Verschlüsselungszertifikat oder <code>null</code>, falls keines gefunden wurde
	 */
	protected abstract X509Certificate getEncryptionCertificate(String inpAlias, EncryptionKeyCallback inpCallback);

	/**
	 * Liest ein X509-Zertifikat aus den Public Credentials des Subjects aus.
	 * 
	 * @param subject
	 *          Subject-Instanz, welche ggf. ein X509-Zertifikat enthält
	 * @return bevorzugt ein Zertifikat mit gesetzter keyEncipherment Key Usage, sonst das erste Zertifikat des
	 *         Subjects; ist keines vorhanden <code>null</code>
	 */
	public static X509Certificate getEncryptionCertificateFromSubject(Subject subject) {
		// Both a null Subject and a Subject without X509 public credentials yield null, which
		// handleEncryptionKeyCallback treats as no certificate found.
		if (subject == null) {
			return null;
		}
		Set<X509Certificate> tmpSubjectCertificates = subject.getPublicCredentials(X509Certificate.class);
		if (tmpSubjectCertificates == null || tmpSubjectCertificates.isEmpty()) {
			return null;
		}
		// ggf. zertifikat mit dem suitable keyEncipherment x509v3 extension auswählen
		for (X509Certificate tmpCertificate : tmpSubjectCertificates) {
			// getKeyUsage returns null when the certificate has no KeyUsage extension, and index 2
			// of the array is the keyEncipherment bit. Certificates without the extension are
			// skipped here but can still be chosen by the fallback below.
			if (tmpCertificate.getKeyUsage() != null && tmpCertificate.getKeyUsage()[2]) {
				return tmpCertificate;
			}
		}
		// The set is known to be non-empty from the check above. Which certificate comes first
		// depends on the set's iteration order, which this code does not fix.
		return tmpSubjectCertificates.iterator().next();
	}

	/**
	 * Hands Metro the validator for certificate checks. getCertificateValidator is called anew for
	 * every such callback, so the subclass decides whether it returns one shared instance or a new
	 * one each time.
	 */
	protected void handleCertificateValidationCallback(CertificateValidationCallback refCallback) {
		refCallback.setValidator(getCertificateValidator());
	}

	/**
	 * 
	 * Liefert den Subject Key Identifier des übergebenen X509-Zertifikats im standardisierten Format basierend auf OID
	 * 2.5.29.14
	 * 
	 * @param inpCertificate
	 *          zu bestimmendes X509-Zertifikat
	 * @return Subject Key Identifier des Zertifikats
	 * @throws XWSSecurityException
	 *           falls der Subject Key Identifier nicht bestimmt werden kann
	 */
	public static byte[] getSubjectKeyIdentifier(X509Certificate inpCertificate) throws XWSSecurityException {
		return X509SubjectKeyIdentifier.getSubjectKeyIdentifier(inpCertificate);
	}

	/**
	 * Liefert den Thumbprint (Fingerprint) des übergebenen Zertifikates
	 * 
	 * @param inpCertificate
	 *          ein X509-Zertifikat
	 * @return Thumbprint des Zertifikates
	 * @throws CertificateEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] getThumbprintIdentifier(X509Certificate inpCertificate) throws CertificateEncodingException,
			NoSuchAlgorithmException {
		return Helper.getFingerprintBinary(inpCertificate);
	}

	/**
	 * Bestimmt den Namen des Eigentümers (Subject) des Zertifikates im Format RFC2253.
	 * 
	 * @param inpCertificate
	 *          zu untersuchendes X509-Zertifikat
	 * @return Subject-Name des Zertifikates im Format RFC2253
	 */
	public static String getSubjectName(X509Certificate inpCertificate) {
		return getSubjectName(inpCertificate, "RFC2253");
	}

	/**
	 * Bestimmt den Namen des Eigentümers (Subject) des Zertifikates im gewünschten Format.
	 * 
	 * @param inpCertificate
	 *          zu untersuchendes X509-Zertifikat
	 * @param inpNameFormat
	 *          gewünschtes Format (RFC2253, CANONICAL, XRFC2253)
	 * @return Subject-Name des Zertifikates im gewünschten Format
	 */
	public static String getSubjectName(X509Certificate inpCertificate, String inpNameFormat) {
		if (inpNameFormat == null) {
			// A null format falls back to getSubjectDN().getName(), whose string form is
			// implementation-specific and need not equal any of the X500Principal formats.
			return inpCertificate.getSubjectDN().getName();
		}
		// X500Principal.getName accepts RFC1779, RFC2253 and CANONICAL, case-insensitively; any
		// other format string throws IllegalArgumentException.
		return inpCertificate.getSubjectX500Principal().getName(inpNameFormat);
	}

	/**
	 * Bestimmt den Namen des Ausstellers des Zertifikates im Format RFC2253. Hierbei werden alle Namen (Einträge)
	 * verwendet, welche den Aussteller beschreiben.
	 * 
	 * @param inpCertificate
	 *          zu untersuchendes X509-Zertifikat
	 * @return Aussteller des Zertifikates im Format RFC2253
	 * @see javax.security.auth.x500.X500Principal
	 */
	public static String getIssuerName(X509Certificate inpCertificate) {
		return getIssuerName(inpCertificate, "RFC2253");
	}

	/**
	 * Bestimmt den Namen des Ausstellers des Zertifikates im gewünschten Format. Das Format wird vom übergebenen
	 * <code>inpNameFormat</code> bestimmt. Hierbei werden alle Namen (Einträge) verwendet, welche den Aussteller
	 * beschreiben.
	 * 
	 * @param inpCertificate
	 *          zu untersuchendes X509-Zertifikat
	 * @param inpNameFormat
	 *          gewünschtes Format (RFC2253, CANONICAL, XRFC2253)
	 * @return Aussteller des Zertifikates im gewünschten Format
	 * @see javax.security.auth.x500.X500Principal
	 */
	public static String getIssuerName(X509Certificate inpCertificate, String inpNameFormat) {
		if (inpNameFormat == null) {
			// Same null fallback as in getSubjectName, here through getIssuerDN().
			return inpCertificate.getIssuerDN().getName();
		}
		return inpCertificate.getIssuerX500Principal().getName(inpNameFormat);
	}

	/**
	 * Überprüft explizit zwei Distinguished Names auf Gleichheit. Zum Beispiel wird hier ein DN der Form
	 * <code>'uniqueIdentifier=12345678 + CN=Muster&#092;, Max + C=DE'</code> gegen
	 * <code>'C=DE + CN=Muster\, Max + uniqueIdentifier=12345678'</code> auf Gleichheit überprüft.
	 * 
	 * @param inpDN1
	 *          distinguished name für den Vergleich
	 * @param inpDN2
	 *          distinguished name für den Vergleich
	 * @return <code>true</code>, falls mittels des DN Vergleichs eine Gleichheit dieser distinguished names festgestellt
	 *         werden
	 *         <p>
	 *         kann, ansonsten falls keine Gleichheit besteht
	 *         <p>
	 *         <code>false</code>
	 * @throws InvalidNameException
	 */
	public boolean equalsDN(String inpDN1, String inpDN2) throws InvalidNameException {
		// The DNs are compared as collections of RDNs, so their order does not matter. A
		// multi-valued name like the one in the example above stays one Rdn, and Rdn equality
		// already ignores the order of its '+' components.
		List<Rdn> rdn1 = new LdapName(inpDN1).getRdns();
		List<Rdn> rdn2 = new LdapName(inpDN2).getRdns();
		if (rdn1.size() != rdn2.size())
			return false;
		// Each RDN of the first name removes one matching RDN from a copy of the second, so
		// duplicate RDNs must occur equally often in both names.
		List<Rdn> tmpRemaining = new ArrayList<Rdn>(rdn2);
		for (Rdn tmpRdn : rdn1) {
			if (!tmpRemaining.remove(tmpRdn))
				return false;
		}
		return true;
	}

	/**
	 * Überprüft explizit ein angegebenes Issuer DN auf Gleichheit innerhalb gegebenen Zertifikates
	 * 
	 * @param inpIssuerDN
	 *          distinguished name für den Vergleich
	 * @param inpX509Certificate
	 *          gegebenes x509v3-Zertifikat
	 * @return <code>true</code>, falls mittels des DN Vergleichs eine Gleichheit dieser distinguished names festgestellt
	 *         werden
	 *         <p>
	 *         kann, ansonsten falls keine Gleichheit besteht
	 *         <p>
	 *         <code>false</code>
	 * @throws InvalidNameException
	 *           Eine Exception wurde geworfen, falls der Distinguished Name nicht korrekt formatiert worde
	 */
	public boolean equalsIssuerDN(String inpIssuerDN, X509Certificate inpX509Certificate) throws InvalidNameException {
		// The certificate side is the X500Principal's toString form, which LdapName must be able
		// to parse. Otherwise InvalidNameException is thrown, just as for a malformed inpIssuerDN.
		return equalsDN(inpIssuerDN, inpX509Certificate.getIssuerX500Principal().toString());
	}

	/**
	 * Überprüft explizit ein angegebenes Subject DN auf Gleichheit innerhalb gegebenen Zertifikates
	 * 
	 * @param inpSubjectDN
	 *          distinguished name für den Vergleich
	 * @param inpX509Certificate
	 *          gegebenes x509v3-Zertifikat
	 * @return <code>true</code>, falls mittels des DN Vergleichs eine Gleichheit dieser distinguished names festgestellt
	 *         werden
	 *         <p>
	 *         kann, ansonsten falls keine Gleichheit besteht
	 *         <p>
	 *         <code>false</code>
	 * @throws InvalidNameException
	 *           Eine Exception wurde geworfen, falls der Distinguished Name nicht korrekt formatiert worde
	 */
	public boolean equalsSubjectDN(String inpSubjectDN, X509Certificate inpX509Certificate) throws InvalidNameException {
		// Same comparison as equalsIssuerDN, applied to the subject of the certificate.
		return equalsDN(inpSubjectDN, inpX509Certificate.getSubjectX500Principal().toString());
	}

	/**
	 * Konvertiert ein Byte-Array in eine hexadezimale Zeichenkette mit ':' als Trennzeichen.
	 * 
	 * @param inpBytes
	 *          zu konvertierendes Byte-Array
	 * @return Hexadezimale Darstellung des Byte-Arrays
	 */
	public static String toHexString(byte[] inpBytes) {
		return Helper.toHexString(inpBytes, ":", 0);
	}

}
