/*
 * Models a-Trust cards for the GovCS base class and adds card-specific signing and authentication.
 * createCardInt gets a fresh card ID from the registry and builds a tree under it: a root
 * directory with one PIN, plus two applications, each holding one certificate file, one PIN and
 * one key. Every object except the card gets a fixed ID, so all cards share those IDs and differ
 * only by card ID. Certificate infos, historical bytes, PIN limits and hash algorithm lists answer
 * queries from the base class. signHash and authentify each send a security-environment command
 * before the command that carries the hash, so both must go over the same channel in that order.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.at;

import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardApplicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardFileImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Kartenimplementierung für a-Trust Karten mit Signatur- und
 * Authentisierungsapplikation.
 */
public class ATrustV2Card extends GovCS {
	private final static Log log = LogFactory.getLog(ATrustV2Card.class);
	/** Historicals */
	private final static byte[] HISTORICALS = HexUtil
			.parse("455041000000000000000000000000");
	
	/**
	 * {@inheritDoc}
	 */
@Override
protected Card createCardInt(Terminal terminal, int slotID) {
	// Registry liefert neue ID für die Karte
	long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
	// feste ID für das Root-Verzeichnis
	long idOfMFApplication = 1000000L;

	// -------------------------------
	// ROOT
	// -------------------------------
	FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
	// The root entry uses the same reference as both directory and file, because the root has no
	// separate file to select.
	FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

	// The ID ranges follow a scheme across this class: 1000000+ for applications, 2000000+ for
	// PINs, 3000000+ for files and 4000000+ for keys. A new ID must not collide with one that is
	// already in use.
	long idOfPin = 2000001L;
	// This is the on-card reference of the root PIN. It differs from the byte 0x81 used by both
	// application PINs.
	byte pinID = 1;

	// The last argument lists the key IDs this PIN is linked to.
	CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), 
			fileEntryMF,
			idOfCard, idOfMFApplication,
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
			pinID, new long[]{4000003L});

	// -------------------------------
	// MF-Unterverzeichnisse (Applications)
	// -------------------------------

	CardApplication applicationSign = createSignApp(terminal, slotID,
			idOfCard, idOfMFApplication, idOfPin);

	// Both helpers get the root application ID, so their applications register the root as their
	// parent.
	CardApplication applicationAuth = createAuthApp(terminal, slotID,
			idOfCard, idOfMFApplication, idOfPin);

	// ----------------------------------------
	// Liste aller Unter-Verzeichnisse (Applications)
	// ----------------------------------------
	CardObjectManager mfManager = new CardObjectManagerImpl(
			idOfMFApplication);
	// Both applications go into the root manager, which is how the card object later reaches them
	// through the root application.
	mfManager.putApplication(applicationSign);
	mfManager.putApplication(applicationAuth);

	// ---------------------------
	// Add PIN 
	// ---------------------------

	mfManager.putPin(pin);

	// The root application passes its own ID as its parent ID, which marks it as the top of the
	// tree.
	CardApplication mfApplication = new CardApplicationImpl("MF",
		idOfMFApplication, 
		CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), 
		fileEntryMF,
		mfManager, 
		idOfCard, idOfMFApplication,
		terminal.getID(), slotID,  this, CardObjectRegistryImpl.getInstance());

	// -------------------------------------------------------------------
	// ---------------- Card Objekt ------------------------------------
	// ---------------------------

	Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard),
			idOfCard, 
			Card.CardTypeEnum.ATRUST.getType(), 
			super.getCard(), 
			mfApplication,
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
	// The card name joins the display name and the card ID. For example, card ID 7 gives "ATrust
	// (206)-7".
	return card;
}

/**
 * Builds the application on the card that holds certificate file c002 and key reference "01". The
 * values here must match the first entry of createCertificateInfos.
 */
private CardApplication createSignApp(Terminal terminal, int slotID,
		long idOfCard, long idOfMFApplication, long idOfPinCH) {

	// ------------------------------
	// Rc-Objekt-verwaltung
	// -------------------------------
	long idOfApplication = 1000001L;

	// Each ID here is distinct from its counterpart in createAuthApp (2000003, 3000002, 4000002,
	// 1000002), so the two applications never share objects.
	long idOfPin = 2000002L;

	long idOfFile01 = 3000001L;
	long idOfKey01 = 4000001L;
	// This key reference is sent as the key ID. The authentication application uses "00" instead.
	KeyID k01 = new KeyID("01");
	// Both applications use this same PIN reference byte. Only the key reference and the
	// certificate file tell them apart.
	byte pinID = (byte) 0x81;// a-Trust 
	// ------------------------------
	// FileEntries
	// -------------------------------
	FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME,
	"a0000001184543");
	// The certificate file is selected after the application has been selected by name, as paired
	// in the FileEntry below.
	FileReference cerRef01 = new FileReference(SELECT_P1_MASTER_FILE, "c002");
	// The file, PIN, key and application objects below all share this entry, so they all resolve
	// to the same application and certificate file.
	FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);

	// -----------------------------------
	// Certificate Info Objekt
	// -----------------------------------
	OCFCertificateInfo info01 = new OCFCertificateInfo(
			idOfCard, idOfPin, idOfFile01,
			idOfKey01,
			OCFCertificateInfo.ChainEntry.USER,
			null, null
			);

	// ---------------------------
	// Erstelle File-Klasse
	// ---------------------------
	CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1",
		idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), 
		fileEntry01,
		idOfCard, idOfApplication,
		terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

	// ---------------------------
	// Create PIN 
	// ---------------------------

	CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), 
			fileEntry01,
			idOfCard, idOfApplication,
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
			pinID, new long[]{idOfKey01});

	// ---------------------------
	// Create Key 
	// ---------------------------
	CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
			"SignatureKey", idOfKey01, 
			TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType() } ),
			fileEntry01,
			idOfCard, idOfApplication,
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
			info01, idOfFile01, idOfPin, k01);

	// ---------------------------
	// Create Application 
	// ---------------------------
	CardObjectManager managerApp = new CardObjectManagerImpl(
			idOfApplication);
	// Both applications carry the signature application type.
	CardApplication applicationApp = new CardApplicationImpl(
			"signApp", idOfApplication, 
			TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }),
			fileEntry01, managerApp, idOfCard,
			idOfMFApplication, 
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

	// ----------------------------------------
	// Liste aller Files im signatureApp
	// ----------------------------------------
	applicationApp.putFile(file01);

	// ----------------------------------------
	// Liste aller Pins im signatureApp
	// ----------------------------------------
	applicationApp.putPin(pin);

	// ----------------------------------------
	// Liste aller Key im signatureApp
	// ----------------------------------------
	applicationApp.putKey(key01);
	// The file, PIN and key are added to the application itself, not to managerApp directly. The
	// finished application is then placed into the root manager by createCardInt.
	return applicationApp;

}

/**
 * Builds the second application on the card, with certificate file c001 and key reference "00".
 * These values must match the second entry of createCertificateInfos.
 */
private CardApplication createAuthApp(Terminal terminal, int slotID,
		long idOfCard, long idOfMFApplication, long idOfPinCH) {

	// ------------------------------
	// Rc-Objekt-verwaltung
	// -------------------------------
	long idOfApplication02 = 1000002L;

	long idOfPin02 = 2000003L;

	long idOfFile02 = 3000002L;

	long idOfKey02 = 4000002L;
	// This reference ends up in the key-ID byte of the authentication command built in authentify.
	KeyID k02 = new KeyID("00");
	byte pinID =  (byte) 0x81;// a-Trust 
	// ------------------------------
	// FileEntries
	// -------------------------------
	FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME,
	"a000000118454e");
	// This file sits in the application selected by the name given just above, not in the root.
	FileReference cerRef02 = new FileReference(SELECT_P1_MASTER_FILE, "c001");
	FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);

	// -----------------------------------
	// Certificate Info Objekt
	// -----------------------------------
	OCFCertificateInfo info02 = new OCFCertificateInfo(
			idOfCard, idOfPin02, idOfFile02,
			idOfKey02,
			OCFCertificateInfo.ChainEntry.USER,
			null, null);

	// ---------------------------
	// Erstelle File-Klasse
	// ---------------------------
	CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig2", idOfFile02,
		CardFile.CardFileTypeEnum.TRANSPARENT.getType(), 
		fileEntry02,
		idOfCard, idOfApplication02,
		terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);

	// ---------------------------
	// Create PIN 
	// ---------------------------
	CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-PIN", 
			idOfPin02, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry02,
			idOfCard, idOfApplication02, 
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), 
			pinID, new long[]{idOfKey02});

	// ---------------------------
	// Create Key 

	// ---------------------------
	CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, 
			"SignatureKey2", idOfKey02, 
			TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType() } ), 
			fileEntry02,
			idOfCard, idOfApplication02,
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
			info02, idOfFile02, idOfPin02, k02);

	// ---------------------------
	// Create Application 
	// ---------------------------
	CardObjectManager managerApp = new CardObjectManagerImpl(
			idOfApplication02);
	// The name and type look the same as the signing application's. Only the IDs, file and key
	// reference differ.
	CardApplication applicationApp = new CardApplicationImpl(
			"signApp2", idOfApplication02, 
			TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }),
			fileEntry02, managerApp, idOfCard,
			idOfMFApplication,  
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

	// ----------------------------------------
	// Liste aller Files im signatureApp
	// ----------------------------------------
	applicationApp.putFile(file01);

	// ----------------------------------------
	// Liste aller Pins im signatureApp
	// ----------------------------------------
	applicationApp.putPin(pin);

	// ----------------------------------------
	// Liste aller Key im signatureApp
	// ----------------------------------------
	applicationApp.putKey(key01);
	return applicationApp;

}

	/** Spezifische Infos mit Application ID. */
	@Override
	protected OCFCertificateInfo[] createCertificateInfos() {
		// Each entry repeats an application name, certificate file, key reference and PIN byte
		// from createSignApp or createAuthApp. Changing one side without the other makes them
		// disagree.
		return new OCFCertificateInfo[] {
				new OCFCertificateInfo(
						new FileReference(SELECT_P1_VIA_FILENAME, "a0000001184543"),
						new FileReference(SELECT_P1_MASTER_FILE, "c002"),
						new KeyID("01"), (byte) 0x81,
						OCFCertificateInfo.ChainEntry.USER),
				new OCFCertificateInfo(
						new FileReference(SELECT_P1_VIA_FILENAME, "a000000118454e"),
						new FileReference(SELECT_P1_MASTER_FILE, "c001"),
						new KeyID("00"), (byte) 0x81,
						OCFCertificateInfo.ChainEntry.USER) };
	}

	/** Historicals */
	@Override
	protected byte[] getHistoricals() {
		// The same array instance is returned on every call, so callers must not modify it.
		return HISTORICALS;
	}

	/** {@inheritDoc} */
	@Override
	protected String getIssuerConstant() {
		return null;
	}

	/**
	 * The remaining tries can't be determined, so -1 is returned always.
	 */
	@Override
	protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info)
			throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		return -1;
	}

	/**
	 * Authentication certificates get a fixed list of six names. For any other usage the list
	 * depends on the key size of the certificate's EC key.
	 */
	@Override
	public List<String> getAvailableHashAlgorithmNames(
			OCFCertificateInfo _info) {
		List<String> c = null;

		if (_info.getUsage() == OCFCertificateInfo.Usage.AEN) { // Authentisierung
			// Each list comes from Arrays.asList, so it has a fixed size and callers cannot add or
			// remove names.
			c = Arrays.asList("SHA1", "RIPEMD160", "SHA224", "SHA384", "SHA512", "SHA256");
		} else {
			// Entscheidung über SHA256 anhand der EC-Schlüssellänge des Zertifikats

			if (areBetterAlgorithmsSupported(_info)) {
				// SHA256 is offered only when the key check passes. It is also the only other name
				// that signHash maps to a code.
				c = Arrays.asList("SHA1", "SHA224", "SHA256");
			} else {
				c = Arrays.asList("SHA1", "SHA224");
			}
		}
		return c;
	}

	/**
	 * Returns false when there is no certificate to inspect.
	 */
	private synchronized boolean areBetterAlgorithmsSupported(
			OCFCertificateInfo _info) {
		
		// The method is synchronized on the card instance, so concurrent checks on one card run
		// one at a time.
		X509Certificate x509Certificate = _info.getX509Certificate();
		if (x509Certificate == null) {
			return false;
		}
		
		// The default is true, but any failure while re-parsing the certificate or reading its key
		// yields false. This includes a missing "SUN" provider, since every Throwable is
		// caught.
		boolean result = true;
		try {
			// Re-parse the certificate with the SUN provider to read the public key
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
			Certificate sunCertificate = cf.generateCertificate(new ByteArrayInputStream(x509Certificate.getEncoded()));
			PublicKey publicKey = sunCertificate.getPublicKey();
			// Non-EC keys skip this check and keep the default of true.
			if (ECPublicKey.class.isInstance(publicKey))  {
				// The curve order's bit length decides the result. A 256-bit curve gives 256 >
				// 192, so true; a 192-bit curve gives false.
				result = ECPublicKey.class.cast(publicKey).getParams().getOrder().bitLength() > 192;
			}
		} catch (Throwable e) {
			// The full exception is logged at warn level with an empty message, and the check then
			// reports false.
			log.warn("", e);
			result = false;
		}
		
		return result;
	}
	/** Compares the given historicals with the card's historicals. */
	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		// Returns true only for an exact byte-for-byte match. A null argument or a different
		// length gives false.
		return Arrays.equals(getHistoricals(), _historicals);
	}

	@Override
	public int getPasswordBlockLength(OCFCertificateInfo _info) {
		// Used here as the PIN block length. getMaxPINLength returns the same value, so a PIN can
		// have at most 8 digits.
		return 8;
	}

	@Override
	public int getMaxPINLength(OCFCertificateInfo _info) {
		return getPasswordBlockLength(_info);
	}

	@Override
	public int getMinPINLength(OCFCertificateInfo _info) {
		// Together with the maximum, this allows PINs of 4 to 8 characters.
		return 4;
	}

	/** Displayname for UI. */
	@Override
	public String getDisplayName() {
		return "ATrust (206)";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected CommandAPDU createMSECommand(CardChannel _channel,
			OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		// kein generisches MSE-Kommando; signHash und authentify senden eigene
		return null;
	}

	/**
	 * Override (Packed) Signaturcommand-generation
	 * 
	 * {@inheritDoc}
	 */
	@Override
	final protected ResultObject signHash(CardChannel _channel,
			OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException, OperationCancelledException {
		

            // The hash-algorithm code is appended to fixed data. SHA1 maps to 14, SHA256 to 44 and
            // SHA224 to 34, and any other name appends nothing.
            String hexString = "8401888001" +
                    ("SHA1".equals(_hashAlgorithm) ? "14" : 
                        "SHA256".equals(_hashAlgorithm) ? "44" : 
                        "SHA224".equals(_hashAlgorithm) ? "34" : "");
            // This security-environment command has to reach the card before the hash does.
            CommandAPDU cmd = APDUCommands
                            .createManageSecurityEnvironmentCommand(
                                            MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, HexUtil.parse(hexString));
                            log.debug("MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));
            ResponseAPDU res = _channel.sendCommandAPDU(cmd);
            // A missing response stops signing with a ResponseCodeException. The status word of
            // this response is only logged.
            if (res == null) {
                    throw new ResponseCodeException(resources.getString("no_response"));
            }
            log.debug("MSE RES  : " + HexString.hexify(res.getBuffer(), false));

        // The command has five header bytes and then the hash. buffer[3] carries the PIN reference
        // of the info object, and buffer[4] holds the length. For example, a 32-byte SHA-256 hash
        // gives a 37-byte command with buffer[4] = 0x20.
        byte[] buffer = new byte[5 + _hashValue.length];
        buffer[0] = 0;
        buffer[1] = 0x2a;
        buffer[2] = (byte) 0x90;
        buffer[3] = _info.getPinID();
        // The length is stored as a single byte, so the hash must not be longer than 255 bytes.
        buffer[4] = (byte) _hashValue.length;
        System.arraycopy(_hashValue, 0, buffer, 5, _hashValue.length);

        cmd = new CommandAPDU(buffer);
        log.debug("PUT HASH CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
                throw new ResponseCodeException(
                                resources.getString("no_response"));
        }
        log.debug("PUT HASH RES  : "
                        + HexString.hexify(res.getBuffer(), false));
        // A status other than NO_ERROR ends signing here. The ResultObject carries only that
        // status and no data.
        if (res.sw() != NO_ERROR) {
            GovCS.ResultObject ro = new GovCS.ResultObject();
            ro.setResultCode(res.sw());
            return ro;
        }

        // Signing continues in the inherited code with null as the hash value, because the hash
        // was already sent to the card by the command above.
        return super.signHash(_channel, _info, null, _hashAlgorithm, algorithmParameters);

}

	@Override
	protected int getMaximumChunkSize() {
		return 240;
	}
	/**
	 * Override Authentifizierungscommand-generation.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected ResultObject authentify(CardChannel _channel,
			OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, ResponseCodeException,
			CardTerminalException, ResponseCodeException {

		// 1. MSE:Set(AT)

		CommandAPDU cmd = APDUCommands
				.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
						MSE_P2_AUTHENTICATION, HexUtil.parse("840188800101"));
		// Authentication uses its own security-environment data, with P2 set for authentication
		// rather than signing.
		ResponseAPDU res = null;

		log.debug("MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));
		res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));

		}

		log.debug("MSE RES : " + HexString.hexify(res.getBuffer(), false));
		// generate INTERNAL AUTHENTICATE

		try {
			// The raw hash is wrapped in a DigestInfo structure for the named algorithm. If
			// wrapping fails, the error is logged and the unwrapped hash is sent.
			_hashValue = new DigestInfo(
					HashAlgorithm.Algorithm.getAlgorithmByName(_hashAlgorithm),
					_hashValue).getEncoded();
			log.debug("pkcs#1=" + HexString.hexify(_hashValue));
		} catch (Exception ex) {
			log.error("", ex);
		}

		try {
			// The command is built as four header bytes, with the key reference of the info object
			// in the fourth. Then come a length byte, the DigestInfo bytes, and a trailing 0 that
			// requests the response data.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(0);
			data.write(0x88);
			data.write(0x10);
			data.write(_info.getKeyID().getID());
			// Only the low byte of the length is written, so the encoded DigestInfo must not be
			// longer than 255 bytes.
			data.write(_hashValue.length);
			data.write(_hashValue);
			data.write(0);

			data.flush();
			data.close();

			cmd = new CommandAPDU(data.toByteArray());
		} catch (IOException e) {
		}

		log.debug("INT AUTH CMD : " + HexString.hexify(cmd.getBuffer(), false));

		res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));

		}

		log.debug("INT AUTH RES : " + HexString.hexify(res.getBuffer(), false));

		// Unlike signHash, this always returns both the status word and the response data. Callers
		// must check the result code themselves.
		ResultObject ro = new ResultObject();
		ro.setResultCode(res.sw());
		ro.setResultData(res.data());

		return ro;
	}
        
	

}
