/*
 * Describes one card variant to the SuisseID base class: how to recognise it, how to build its
 * object model and how to shape its signing command. readIssuerFromATR probes four files,
 * reselects the master file, then looks for a marker string in the PKCS#15 token info.
 * createCardInt builds a master-file application holding one PIN and a signature application.
 * createSignApp fills that application with a certificate file, a signature PIN and the key.
 * Signing offers SHA1 only, and createMSECommand selects the key by its ID.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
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
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;

public class SuisseIDSwisscom extends SuisseID {

	/**
	 * Absolute path of the signature certificate, used both by the card model in createSignApp and
	 * by createCertificateInfos, so both point at the same file.
	 */
	private static final String SIGCERT_FILEID = "501543044302";

	public SuisseIDSwisscom() {
		super(null, false, false);
    }

	/**
	 * Expected historical bytes from the ATR; historicalsEquals compares against them exactly.
	 */
	private static final byte HISTORICALS[] = HexUtil.parse("c8 08");
	private static final String ISSUER_CONSTANT = "SuisseID (swisscom)";
	private static final String TOKEN_INFO_CONTENT = "Siemens AG";

	@Override
	public String getDisplayName() {
		// The prefix is added only when the inherited multi-sign flag is set, so the same class
		// can report two different names.
		return (isMultiSign() ? "- Multi Sign " : "")
				+ "SuisseID - swisscom (213, 214)";
	}

	/**
	 * IDs here are fixed constants, not generated: the key, PIN, file and application refer to
	 * each other through them, so changing one means changing every use in this method.
	 */
	private CardApplication createSignApp(Terminal terminal, int slotID,
			long idOfCard, long idOfMFApplication, long idOfPinCH) {
		long idOfApplication = 1000001;
		long idOfPin = 2000002;
		long idOfFile01 = 3000001;
		long idOfKey01 = 4000001;
		KeyID k01 = new KeyID("02");
		// -127 is 0x81 as an unsigned byte, the same PIN reference that createCertificateInfos
		// passes.
		byte pinID = -127;

		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
		FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, SIGCERT_FILEID);
		// The application, certificate file, PIN and key all share this entry: the application is
		// selected by name, then the certificate by absolute path.
		FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
		OCFCertificateInfo info01 = new OCFCertificateInfo(
				idOfCard, idOfPin, idOfFile01, idOfKey01,
				OCFCertificateInfo.ChainEntry.USER, null,
				null);
		CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1",
				idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry01, idOfCard, idOfApplication, terminal.getID(),
				slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
		// The PIN lists the key IDs it unlocks, which ties PIN 2000002 to key 4000001.
		CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN",
				idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), pinID,
				new long[] { idOfKey01 });
		// The key carries both the default-signature and the signature type, combined as bit
		// flags, and points back to its certificate info, file and PIN.
		CardKey key01 = new CardKeyImpl(
				Disposeable.NO_LOCK,
				"SignatureKey",
				idOfKey01,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.SIGNATURE.getType() }),
				fileEntry01, idOfCard, idOfApplication, terminal.getID(),
				slotID, this, CardObjectRegistryImpl.getInstance(), info01,
				idOfFile01, idOfPin, k01);
		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
		CardApplication applicationApp = new CardApplicationImpl("signApp",
				idOfApplication,

				(TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE
						.getType() })), fileEntry01, managerApp, idOfCard,
				idOfMFApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());
		// Objects are attached after construction; createCardInt then registers the returned
		// application under the master file.
		applicationApp.putFile(file01);
		applicationApp.putPin(pin);
		applicationApp.putKey(key01);
		return applicationApp;
	}

	@Override
	protected Card createCardInt(Terminal terminal, int slotID) {
		// Only the card ID comes from the shared registry; the application, PIN, file and key IDs
		// below and in createSignApp are fixed constants.
		long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		long idOfMFApplication = 1000000;
		FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        // The master file serves as both the directory and the file reference of its own entry.
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
		long idOfPin = 2000001;
		byte pinID = 1;
		CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "PIN", idOfPin,
				CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard,
				idOfMFApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), pinID,
				new long[] { 4000003 });
		// The sign application is built first because the master-file manager must hold it before
		// the MF application wraps that manager.
		CardApplication applicationSIGN = createSignApp(terminal, slotID,
				idOfCard, idOfMFApplication, idOfPin);
		CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
		mfManager.putApplication(applicationSIGN);
		mfManager.putPin(pin);
		CardApplication mfApplication = new CardApplicationImpl("MF",
				idOfMFApplication,
				CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
				fileEntryMF, mfManager, idOfCard, idOfMFApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());
		// The card name is the display name, a dash and the card ID; for example, ID 7 gives the
		// display name followed by "-7".
		Card card = new CardImpl(this.getDisplayName() + "-"
				+ String.valueOf(idOfCard), idOfCard,
				Card.CardTypeEnum.SWISSCOM_SUISSEID.getType(), super.getCard(),
				mfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());
		return card;
	}

	@Override
	protected OCFCertificateInfo[] createCertificateInfos() {
		// One signing certificate: master file, the shared certificate path, key 02, PIN reference
		// 0x81 and a user position in the chain.
		return new OCFCertificateInfo[] { new OCFCertificateInfo(
				new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00"),
				new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, SIGCERT_FILEID),
				new KeyID("02"), (byte) 0x81, OCFCertificateInfo.ChainEntry.USER) };
	}

	/**
	 * Returns a fixed-size list, so callers that try to add or remove names get
	 * UnsupportedOperationException.
	 */
	@Override
	public List<String> getAvailableHashAlgorithmNames(
			OCFCertificateInfo _info) {
		// neither ripemd160 nor sha384 nor sha512.
		return Arrays.asList(new String[] { "SHA1" });
	}

	@Override
	protected final CommandAPDU createMSECommand(CardChannel _channel,
			OCFCertificateInfo _info, int _type, String _hashAlgorithm,
			AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		// key reference data object: tag 0x83, length, key id
		byte[] keyID = _info.getKeyID().getID();
		// Two bytes of tag and length come before the key ID bytes; for a one-byte key ID 0x02 the
		// data becomes 83 01 02.
		byte[] data = new byte[2 + keyID.length];
		data[0] = (byte) 0x83;
		data[1] = (byte) keyID.length;
		System.arraycopy(keyID, 0, data, 2, keyID.length);
		// P1 0x01 and the compute-signature P2 wrap the key reference; the channel, hash algorithm
		// and parameters play no part in the command.
		return APDUCommands.createManageSecurityEnvironmentCommand((byte) 0x01,	MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
	}

	@Override
	protected byte[] getHistoricals() {
		return HISTORICALS;
	}

	@Override
	protected String getIssuerConstant() {
		return ISSUER_CONSTANT;
	}

	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		// Exact comparison of length and every byte, so historicals with extra trailing bytes do
		// not match.
		return Arrays.equals(this.getHistoricals(), _historicals);
	}

	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		String issuer = null;
		boolean swisscomFiles;
		try {
			// The card counts as this variant only if file 4302 exists and 4305, 4301 and 4303 do
			// not; 4305 is where SuisseIDTestPost1 reads its certificate. Evaluation stops at the
			// first test that fails.
			swisscomFiles = super.existsFile(_channel, "4302")
					&& !super.existsFile(_channel, "4305")
					&& !super.existsFile(_channel, "4301")
					&& !super.existsFile(_channel, "4303");
		} finally {
			try {
				// Runs whether or not the probes throw, so later commands start from the master
				// file; errors from the reselect are swallowed.
				super.selectMasterFile(_channel);
			} catch (Exception _ex) {
				// ignore
			}
		}
		if (swisscomFiles) {
			// The token info is read only when the file layout matched; a null token info or a
			// missing marker leaves the issuer null.
			String pkcs15TokenInfo = super
					.readPKCS15TokenInfoFromCard(_channel);
			if (pkcs15TokenInfo != null
					&& pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0) {
				issuer = ISSUER_CONSTANT;
			}
		}
		// Null means this class did not recognise the card.
		return issuer;
	}

}
