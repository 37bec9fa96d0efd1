package de.dalrefen.gov2.jca_provider.ocf.cards.siemens;

import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo.ChainEntry;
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

import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.util.HexString;

/**
 *
 * Support for TC Trust QSign card, based on Siemens CardOS V4.3B.
 *
 *
 */
public class TCTrust extends Siemensv43b {

	private final static byte[] HISTORICALS = HexString.parseHexString("c8 08");

	private final static String TOKEN_INFO_CONTENT = "QSign";

	/**
	 * Get ATR enhancement for issuer detection.
	 **/
	@Override
	protected String getIssuerConstant() {
		return "5a 0d d2 76 00 00 f0" + TOKEN_INFO_CONTENT;
	}

	/**
	 * Get ATR historical bytes for issuer detection.
	 **/
	@Override
	protected byte[] getHistoricals() {
		return HISTORICALS;
	}

	@Override
	public String getDisplayName() {
		return "TC-Trust QSign (25c)";
	}

	/**
	 * Read pseudo issuer from ATR enhancement and token info.
	 */
	@Override
	protected String readIssuerFromATR(final CardChannel _channel) {
		String issuer = super.readIssuerFromATR(_channel);
		if (issuer != null) {
			issuer = issuer.replaceAll("\u0000", "");
		}

		final String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
		if (pkcs15TokenInfo != null) {
			if (pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0) {
				if (pkcs15TokenInfo != null) {
					if (pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0) {
						if (issuer == null) {
							issuer = TOKEN_INFO_CONTENT;
						} else {
							issuer = issuer + TOKEN_INFO_CONTENT;
						}
					}
				}
			}
		}

		return issuer;
	}

	@Override
	public boolean isIssuerReadRequired() {
		return true;
	}

	@Override
	protected Card createCardInt(final Terminal terminal, final int slotID) {
		final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

		// MF
		final long idOfMFApplication = 1000000;
		final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

		// Create entries
		final CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, -1L);
		final CardApplication applicationENC = createEncDecApp(terminal, slotID, idOfCard, idOfMFApplication, -1L);
		final CardApplication applicationAUT = createAutApp(terminal, slotID, idOfCard, idOfMFApplication, -1L);

		// MF Manager
		final CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);

		mfManager.putApplication(applicationSIGN);
		mfManager.putApplication(applicationENC);
		mfManager.putApplication(applicationAUT);

		final CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
			fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

		final Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.TCTRUST_QSIGN.getType(), super.getCard(), mfApplication,
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
		return card;
	}

	private CardApplication createSignApp(final Terminal terminal, final int slotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
		final long idOfApplication = 1000001;
		final long idOfPin = 2000001;
		final long idOfFile01 = 3000001;
		final long idOfFile02 = 3000002;
		final long idOfKey = 4000001;

		final KeyID k01 = new KeyID("02");
		final byte pinID = (byte) 0x81;

		final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1fff");
		final FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f001003c000");
		final FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);

		final FileReference cerRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f001003c008");
		final FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);

		final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile01, idOfKey, ChainEntry.USER, null, null);
		final OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L, ChainEntry.CA, null, null);

		final CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication,
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] { idOfKey });
		final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard,
			idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey);
		final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig2", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard,
			idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info02);
		final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType() }), fileEntry01, idOfCard, idOfApplication, terminal.getID(),
			slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin, k01);

		final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
		final CardApplication applicationApp = new CardApplicationImpl("1fff", idOfApplication, TypedType.TypedTypeEnum.BIT
			.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }), fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal.getID(),
			slotID, this, CardObjectRegistryImpl.getInstance());
		applicationApp.putFile(file01);
		applicationApp.putFile(file02);
		applicationApp.putPin(pin);
		applicationApp.putKey(key01);

		return applicationApp;
	}

	private CardApplication createEncDecApp(final Terminal terminal, final int slotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
		final long idOfApplication = 1000002;
		final long idOfPin = 2000002;
		final long idOfFile = 3000003;
		final long idOfKey = 4000002;

		final byte pinID = (byte) 0x81;
		final KeyID k = new KeyID("03");

		final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724b035503");
		final FileReference cerRef = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044303");
		final FileEntry fileEntry = new FileEntry(dirRefApp, cerRef);

		final OCFCertificateInfo info = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile, idOfKey, ChainEntry.USER, null, null);
		final CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Verschlüsselungs-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry, idOfCard, idOfApplication,
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] { idOfKey });
		final CardFile file = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDec", idOfFile, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry, idOfCard,
			idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey);
		final CardKey key = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
			CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }), fileEntry, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info,
			idOfFile, idOfPin, k);

		final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
		final CardApplication applicationApp = new CardApplicationImpl("501550724b035503", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(), CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType() }), fileEntry, managerApp, idOfCard,
			idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
		applicationApp.putPin(pin);
		applicationApp.putFile(file);
		applicationApp.putKey(key);

		return applicationApp;
	}

	private CardApplication createAutApp(final Terminal terminal, final int slotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
		final long idOfApplication = 1000003;
		final long idOfPin = 2000003;
		final long idOfFile01 = 3000004;
		final long idOfFile02 = 3000005;
		final long idOfKey = 4000003;

		final KeyID k01 = new KeyID("01");
		final byte pinID = (byte) 0x81;

		final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724b015501");
		final FileReference dirCACerRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304");

		final FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301");
		final FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
		final FileReference cerRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044501");
		final FileEntry fileEntry02 = new FileEntry(dirCACerRefApp, cerRef02);

		final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile01, idOfKey, ChainEntry.USER, null, null);
		final OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L, ChainEntry.CA, null, null);

		final CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard,
			idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] { idOfKey });
		final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard,
			idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey);
		final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "caCer", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication,
			terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info02);
		final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
			CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DECRYPTION.getType() }), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
			CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin, k01);

		final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
		final CardApplication applicationApp = new CardApplicationImpl("501550724b015501", idOfApplication, TypedType.TypedTypeEnum.BIT
			.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType() }), fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal
			.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
		applicationApp.putFile(file01);
		applicationApp.putFile(file02);
		applicationApp.putPin(pin);
		applicationApp.putKey(key01);

		return applicationApp;
	}

	/**
	 * Create array with OCFCertificateInfo.
	 */
	@Override
	public OCFCertificateInfo[] createCertificateInfos() {

		final List l = new ArrayList();
		l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1fff"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f001003c000"), new KeyID("02"), (byte) 0x81, ChainEntry.USER, "1"));
		l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724b035503"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044303"), new KeyID("03"), (byte) 0x81,
			ChainEntry.USER, "2"));
		l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724b015501"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301"), new KeyID("01"), (byte) 0x81,
			ChainEntry.USER, "3"));
		l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1fff"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f001003c008"), null, (byte) 0x0, ChainEntry.CA, "4"));
		l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044501"), null, (byte) 0x0, ChainEntry.CA, "5"));

		return (OCFCertificateInfo[]) l.toArray(new OCFCertificateInfo[l.size()]);
	}

	/**
	 * Tells if ASN1 Header must be added to hash while calling @see #signHash(CardChannel, byte[], OCFCertificateInfo).
	 * @return true if ASN1 Header is needed.
	 */
	@Override
	protected boolean usesASN1HeaderWithSignHash() {
		return true;
	}

	/**
	 * Tells if the retry count must be read to find out whether the key is initialized.
	 * Authentication, decryption and encryption keys are not checked.
	 * @param _info OCFCertificateInfo
	 * @return false for authentication, decryption and encryption keys, otherwise the result of the superclass.
	 */
	@Override
	protected boolean checkExecuteRetryCountKeyInitialized(final OCFCertificateInfo _info) {
		final CardKey ck = _info.getKey();

		if (ck != null) {
			if ((ck.getTypeValue() & CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getTypeValue()) == CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getTypeValue()
				|| (ck.getTypeValue() & CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getTypeValue()) == CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getTypeValue()
				|| (ck.getTypeValue() & CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getTypeValue()) == CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getTypeValue()) {
				return false;
			}
		}

		return super.checkExecuteRetryCountKeyInitialized(_info);
	}

	/**
	 * Checks if the key is initialized by reading its retry counter.
	 * 
	 * @param _channel Reference to CardChannel.
	 * @param _info The CertificateInfo set.
	 * @return true if the retry counter could be read, false if the key is not yet initialized.
	 */
	@Override
	protected synchronized boolean isKeyInitialized(final CardChannel _channel, final OCFCertificateInfo _info)
		throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
		try {
			getRetryCount(_channel, _info);
			return true;
		} catch (final NotYetInitializedException ex) {
			return false;
		}
	}

	@Override
	protected final CommandAPDU createMSECommand(final CardChannel _channel, final OCFCertificateInfo _info, final int _type, final String _hashAlgorithm,
		final AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		// Manage Security Environment
		final byte[] keyID = _info.getKeyID().getID();
		final byte[] data = new byte[keyID.length + 2];
		data[0] = (byte) 0x83;
		data[1] = (byte) keyID.length;
		System.arraycopy(keyID, 0, data, 2, keyID.length);

		return APDUCommands.createManageSecurityEnvironmentCommand((byte) 0x01, MSE_P2_ENCRYPTION_OPERATION, data);
	}

	/**
	 * Decrypt given Data.
	 * 
	 * @param _channel Reference to CardChannel.
	 * @param info The CertificateInfo set.
	 * @param _encryptedBytes encrypted data.
	 * @param algorithmParameters
	 * @throws ResponseCodeException
	 * @throws OperationCancelledException
	 */
	@Override
	protected GovCS.ResultObject decrypt(final CardChannel _channel, final OCFCertificateInfo info, final byte[] _encryptedBytes, final AlgorithmParameters algorithmParameters)
		throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
		final GovCS.ResultObject ro = super.decrypt(_channel, info, _encryptedBytes, algorithmParameters);
		final byte[] b = (byte[]) ro.getResultData();

		if (b != null && b.length >= 3) {
			if (b[0] == 0x00 && b[1] == 0x02) {
				// Cut off random bytes
				int i = 2;
				for (final int count = b.length; i < count && b[i] != 0x00; i++) {
					// Nothing to do
				}
				final byte[] bb = new byte[b.length - i - 1];
				System.arraycopy(b, i + 1, bb, 0, bb.length);
				ro.setResultData(bb);
			}
		}

		return ro;
	}

	/**
	 * Tells if Card is capable of signing many Hashs successively.
	 * @return True if Card is capable for multi sign.
	 */
	@Override
	public boolean isMultiSign() {
		return false;
	}

	/***
	 * Get Information about the maximum lenght of the pin.
	 *
	 * @param _info CertificateInfo
	 * @return Maximum lenght of the pin-
	 */
	@Override
	public int getMaxPINLength(final OCFCertificateInfo _info) {
		return 8;
	}

	/***
	 * Get Information about the minimum lenght of the pin.
	 *
	 * @param _info CertificateInfo
	 * @return Minimum lenght of the pin-
	 */
	@Override
	public int getMinPINLength(final OCFCertificateInfo _info) {
		return Math.min(6, super.getMinPINLength(_info));
	}
}
