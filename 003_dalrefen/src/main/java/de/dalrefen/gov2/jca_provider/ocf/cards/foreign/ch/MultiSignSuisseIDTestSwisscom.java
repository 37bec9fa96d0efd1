/*
 * Describes one multi-signature SuisseID test card model and supplies its card-specific commands.
 * createCardInt builds an object tree with fixed ids: a master-file application that holds one PIN
 * and the signing application from createSignApp. That signing application holds one certificate
 * file, one signature PIN and one signature key, linked to each other by shared ids.
 * historicalsEquals compares the card's historical bytes with a fixed value, and readIssuerFromATR
 * looks for a fixed text in the PKCS#15 token info. Signing uses a constant security-environment
 * APDU, then a hash APDU built from the hash bytes, and only SHA1 is offered.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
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

public class MultiSignSuisseIDTestSwisscom extends SuisseID {

	public MultiSignSuisseIDTestSwisscom() {
		// Sets multiSign to true, so isMultiSign returns true for this card whatever the server
		// setting is. Both ASN.1-header flags are false rather than null, so the GovCS defaults
		// are not used.
		super(true, false, false);
	}
	/**
	 * Compared byte for byte, so a card must report exactly these two bytes to match.
	 */
	private static final byte[] HISTORICALS = HexUtil.parse("c8 08");

	private static final String ISSUER_CONSTANT = "Swisscom Multisign - Digitial Identity Card";

	private static final String TOKEN_INFO_CONTENT = "Swisscom TrustCert Enterprise";

	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
		// Narrows the parent's five algorithms to SHA1 alone, for every certificate info.
		return Arrays.asList("SHA1");
	}

	@Override
	public String getDisplayName() {
		return "Multi Sign SuisseID Test - Swisscom (410)";
	}

	private CardApplication createSignApp(Terminal terminal, int slotID,
			long idOfCard, long idOfMFApplication, long idOfPinCH) {

		// These ids cross-reference each other: the pin lists key 4000001, and the key names file
		// 3000001 and pin 2000002. Changing one number means updating every place it is used.
		long idOfApplication = 1000001L;
		long idOfPin = 2000002L;
		long idOfFile01 = 3000001L;
		long idOfKey01 = 4000001L;

		KeyID k01 = new KeyID("02");
		byte pinID = -127;

		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");

		FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044303");
		// This entry selects the application by name and the certificate by absolute path. The
		// same entry is reused by the file, pin, key and application below.
		FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
		OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin,
				idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

		CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1",
				idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01,
				idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), idOfKey01);

		CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin,
				CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard,
				idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), pinID, new long[] {idOfKey01});

		// The key type is the bit combination of DEFAULT_SIGNATURE and SIGNATURE. The key also
		// carries info01, the file and pin ids, and key reference 02.
		CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),
				fileEntry01, idOfCard, idOfApplication, terminal.getID(),
				slotID, this, CardObjectRegistryImpl.getInstance(), info01,
				idOfFile01, idOfPin, k01);

		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
		CardApplication applicationApp = new CardApplicationImpl("signApp",
				idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntry01,
				managerApp, idOfCard, idOfMFApplication, terminal.getID(),
				slotID, this, CardObjectRegistryImpl.getInstance());

		// The application is returned on its own; createCardInt places it under the MF manager.
		applicationApp.putFile(file01);
		applicationApp.putPin(pin);
		applicationApp.putKey(key01);

		return applicationApp;
	}

	@Override
	protected Card createCardInt(Terminal terminal, int slotID) {

		// Each call takes a fresh card id from the registry, while the application, pin, file and
		// key ids stay the same for every card.
		long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		long idOfMFApplication = 1000000L;
		FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		// The master-file reference serves as both parts of the entry.
		FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

		long idOfPin = 2000001L;
		byte pinID = 1;
		CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "PIN", idOfPin,
				CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard,
				idOfMFApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), pinID,
				new long[] { 4000003L });

		// The sign application is built first so it can be put into the MF manager before the MF
		// application wraps that manager.
		CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);

		CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
		mfManager.putApplication(applicationSIGN);
		mfManager.putPin(pin);
		CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
				CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF,
				mfManager, idOfCard, idOfMFApplication,
				terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance());

		// The name joins the display name and the card id. For example, id 7 gives "Multi Sign
		// SuisseID Test - Swisscom (410)-7".
		Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, 
				Card.CardTypeEnum.SWISSCOM_SUISSEID_MULTISIGN.getType(), super.getCard(), mfApplication, terminal.getID(), slotID, 
				this, CardObjectRegistryImpl.getInstance());

		return card;
	}
	
	@Override
	protected OCFCertificateInfo[] createCertificateInfos() {
		// Returns one certificate info with key reference 01 and pin id 1, located by the MF path
		// plus a separate absolute file path.
		return new OCFCertificateInfo[] { new OCFCertificateInfo(
				new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,
						"501543044305"), new KeyID("01"), (byte) 1, OCFCertificateInfo.ChainEntry.USER) };
	}

	@Override
	protected final CommandAPDU createMSECommand(CardChannel _channel,
			OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		
		// Returns the same four-byte command whatever the channel, info, type, hash algorithm or
		// parameters are.
		return new CommandAPDU(HexUtil.parse("0022f301"));
		
	}

	@Override
	protected final CommandAPDU createSignHashCommand(byte[] _hashValue,
			AlgorithmParameters algorithmParameters) {

		// The command is a fixed header, then the hash length, then the hash bytes, then a
		// trailing 00. For example, a 20-byte SHA1 hash gives a length value of 20 followed by
		// those 20 bytes.
		CommandAPDU cmd = new CommandAPDU(HexUtil.parse(
				"002a9e9a" + HexUtil.hexify(_hashValue.length)
						+ HexUtil.hexify(_hashValue) + "00"));
		return cmd;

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
		// Arrays.equals matches only equal length and content; two nulls also count as equal.
		return Arrays.equals(getHistoricals(), _historicals);
	}

	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		// Returns ISSUER_CONSTANT only when the token info text contains TOKEN_INFO_CONTENT. It
		// returns null when the text is missing or lacks that phrase.
		String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
		String issuer = null;
		if (pkcs15TokenInfo != null && pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0) {
			issuer = ISSUER_CONSTANT;
		}
		return issuer;
	}
}
