/*
 * Describes another card variant to the SuisseID base class. readIssuerFromATR recognises the card
 * only by a marker string in its PKCS#15 token info. createCardInt builds a master-file
 * application with an authentication PIN and a signature application. createSignApp fills that
 * application with a certificate file, a signature PIN and a key under fixed IDs, and
 * createCertificateInfos names the same certificate path for signing. The static dumpCard,
 * getFileBytes and getCertificate send raw commands over the channel to print file contents and
 * parsed certificates.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class SuisseIDTestPost1 extends SuisseID {
	/**
	 * Returned as the issuer when the token info contains the marker.
	 */
	private static final String ISSUER_CONSTANT = "Post SuisseID";
	private static final String TOKEN_INFO_CONTENT = "SwissSign_Token";

	public SuisseIDTestPost1() {
		super(false, null, null);
    }

	/**
	 * Expected historical bytes; historicalsEquals requires an exact byte-for-byte match.
	 */
	private static final byte HISTORICALS[] = HexUtil
			.parse("4b 53 77 69 73 73 53 69 67 6e");

	@Override
	protected Card createCardInt(Terminal terminal, int slotID) {
		// Only the card ID comes from the registry; MF application 1000000 and PIN 2000001 are
		// constants that repeat on every card built.
		long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		long idOfMFApplication = 1000000;
		FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
		long idOfPin = 2000001;
		byte pinID = 1;
		CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
				"Authentisierungs-/Verschlüsselungs-PIN",
				idOfPin,
				CardPin.CardPinTypeEnum.PIN.getType(),
				fileEntryMF,
				idOfCard,
				idOfMFApplication,
				terminal.getID(),
				slotID,
				this,
				CardObjectRegistryImpl.getInstance(),
				pinID, new long[] { 4000003 });
		// Built before the MF manager so that it can be registered there.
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
		// The name is the display name plus "-" and the card ID.
		Card card = new CardImpl(this.getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
				Card.CardTypeEnum.POSTMAIL_SUISSEID.getType(),
				super.getCard(),
				mfApplication,
				terminal.getID(),
				slotID,
				this,
				CardObjectRegistryImpl.getInstance());
		return card;
	}

	private CardApplication createSignApp(Terminal terminal, int slotID,
			long idOfCard, long idOfMFApplication, long idOfPinCH) {
		// Same fixed ID scheme as the MF level: application 1000001, PIN 2000002, file 3000001 and
		// key 4000001, which the objects below use to cross-reference each other.
		long idOfApplication = 1000001;
		long idOfPin = 2000002;
		long idOfFile01 = 3000001;
		long idOfKey01 = 4000001;
		KeyID k01 = new KeyID("02");
		// -127 as a byte is 0x81.
		byte pinID = -127;

		FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
		// The certificate is read by absolute path after the application has been selected by
		// name.
		FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044305");
		FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
		OCFCertificateInfo info01 = new OCFCertificateInfo(
				idOfCard, idOfPin, idOfFile01, idOfKey01,
				OCFCertificateInfo.ChainEntry.USER, null,
				null);
		CardFile file01 = new CardFileImpl(
				Disposeable.NO_LOCK,
				"cerSig1",
				idOfFile01,
				CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry01,
				idOfCard,
				idOfApplication,
				terminal.getID(),
				slotID,
				this,
				CardObjectRegistryImpl.getInstance(),
				idOfKey01);
		// The signature PIN lists key 4000001 as the key it unlocks.
		CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
				"Signatur-PIN",
				idOfPin,
				CardPin.CardPinTypeEnum.PIN.getType(),
				fileEntry01,
				idOfCard,
				idOfApplication,
				terminal.getID(),
				slotID,
				this,
				CardObjectRegistryImpl.getInstance(),
				pinID,
				new long[] { idOfKey01 });
		// The key is typed as both default signature key and signature key, and links to its
		// certificate info, file, PIN and key ID 02.
		CardKey key01 = new CardKeyImpl(
				Disposeable.NO_LOCK,
				"SignatureKey",
				idOfKey01,
				TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
						CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
						CardKey.CardKeyTypeEnum.SIGNATURE.getType() }),
				fileEntry01,
				idOfCard,
				idOfApplication,
				terminal.getID(),
				slotID,
				this,
				CardObjectRegistryImpl.getInstance(),
				info01,
				idOfFile01,
				idOfPin,
				k01);
		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
		CardApplication applicationApp = new CardApplicationImpl(
				"signApp",
				idOfApplication,
				(TypedType.TypedTypeEnum.BIT
						.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE
								.getType() })),
				fileEntry01,
				managerApp,
				idOfCard,
				idOfMFApplication,
				terminal.getID(),
				slotID,
				this,
				CardObjectRegistryImpl.getInstance());
		// Objects are attached to the application after construction, then returned to
		// createCardInt.
		applicationApp.putFile(file01);
		applicationApp.putPin(pin);
		applicationApp.putKey(key01);
		return applicationApp;
	}

	@Override
	protected OCFCertificateInfo[] createCertificateInfos() {
		// One user certificate at the same path as the model's certificate file, with key 01 and
		// PIN reference 1.
		return new OCFCertificateInfo[] { new OCFCertificateInfo(
				new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00"),
				new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044305"),
				new KeyID("01"),
				(byte) 1,
				OCFCertificateInfo.ChainEntry.USER) };
	}

	@Override
	protected final CommandAPDU createMSECommand(
			CardChannel _channel,
			OCFCertificateInfo _info,
			int _type,
			String _hashAlgorithm,
			AlgorithmParameters algorithmParameters)
					throws InvalidCardChannelException,
					CardTerminalException,
					ResponseCodeException {
		return null;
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
	protected String readIssuerFromATR(CardChannel _channel) {
		String issuer = null;
		// Recognition rests only on the token info: a null token info or one without the marker
		// gives a null issuer.
		String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
		if (pkcs15TokenInfo != null && pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0) {
			issuer = ISSUER_CONSTANT;
		}
		return issuer;
	}

	/*
	 * utility methods
	 */
	public static void dumpCard(CardChannel _channel, String pkcs15TokenInfo) {
		// Needs a non-null token info; the string is turned into bytes with the platform default
		// charset and printed as a hex dump, followed by the marker and its index (-1 if absent).
		System.out.println("\n" + HexUtil.dump(pkcs15TokenInfo.getBytes()));
		System.out.println(TOKEN_INFO_CONTENT);
		System.out.println(pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT));
		byte[] cb;
		// Each of the four files is read, printed with its length and hex, then parsed; a file
		// that cannot be read prints length 0 and a null certificate.
		cb = getFileBytes(_channel, "501543044305");
		System.out.println("501543044305: " + cb.length + " - " + HexUtil.hexify(cb));
		System.out.println(getCertificate(cb));
		cb = getFileBytes(_channel, "501543044304");
		System.out.println("501543044304: " + cb.length + " - " + HexUtil.hexify(cb));
		System.out.println(getCertificate(cb));
		cb = getFileBytes(_channel, "501543044303");
		System.out.println("501543044303: " + cb.length + " - " + HexUtil.hexify(cb));
		System.out.println(getCertificate(cb));
		cb = getFileBytes(_channel, "501543044302");
		System.out.println("501543044302: " + cb.length + " - " + HexUtil.hexify(cb));
		System.out.println(getCertificate(cb));
	}

	/**
	 * Returns null on any parse failure, including the empty array that getFileBytes returns on
	 * error.
	 */
	private static Certificate getCertificate(byte[] data) {
		try {
			return CertificateFactory
					.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] getFileBytes(CardChannel channel, String fileID) {
		// Starts empty, so a failed select still yields a zero-length array.
		byte[] result = new byte[0];
		try {
			// SELECT by path with P2 0x0C; Lc is written as "0" plus half the ID length, so a
			// 12-digit ID such as 501543044305 gives 06.
			ResponseAPDU r =
					channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("00a4080c0" + fileID.length() / 2 + fileID)));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (r.sw() == NO_ERROR) {
				int i = 0;
				// Reads successive blocks: P1 is i and P2 is 0, so block i starts at offset i ×
				// 256, and the trailing 00 0100 asks for 256 bytes. The loop ends at the first
				// status other than NO_ERROR.
				while (r.sw() == NO_ERROR) {
					// read max response length 0x100
					r =
							channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("00b0" + String.format("%02x", i) + "0000"
									+ "0100")));
					if (r.sw() != NO_ERROR) {
						break;
					}
					// Only successful responses are appended, so the result joins every block read
					// before the first error.
					baos.write(r.data());
					++i;
				}
			}
			result = baos.toByteArray();
		} catch (Exception _ex) {
			// Any exception discards the partial data and returns an empty array.
			result = new byte[0];
		} finally {
			try {
				// Reselects the master file whatever the outcome, so later commands start from
				// 3f00; errors here are ignored.
				channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("00a4080c" + "02" + "3f00")));
			} catch (Exception _ex) {
				// ignore
			}
		}
		return result;
	}

	@Override
	public List<String> getAvailableHashAlgorithmNames(
			OCFCertificateInfo _info) {
		// Fixed-size list; adding or removing entries throws UnsupportedOperationException.
		return Arrays.asList(new String[] { "SHA1",
				"RIPEMD160",
				"SHA384",
				"SHA512",
				"SHA256" });

	}

	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		// Requires the same length and the same bytes as HISTORICALS.
		return Arrays.equals(getHistoricals(), _historicals);
	}

	@Override
	public String getDisplayName() {
		return "SuisseID Test - Post (407)";
	}

}
