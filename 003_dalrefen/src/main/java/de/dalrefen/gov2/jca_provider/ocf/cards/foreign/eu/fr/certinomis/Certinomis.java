/*
 * Adapts the shared card-service base class to one smart card type that holds a single signature
 * application with one certificate file, one PIN and one signing key. createCardInt builds the
 * fixed object tree of card, master-file application and signature application, and these objects
 * are later handed back to the base class for select, read, PIN and sign operations. Card
 * recognition compares the card's historical bytes with one stored pattern, and the issuer is
 * always the class constant. Signing first sends the hash to the card in one command, then sends a
 * second, data-less command that returns the signature.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.fr.certinomis;

import de.dalrefen.basecard.impl.CommandImpl;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1Util;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.PinInformationProvider;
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
import de.dalrefen.opencard.terminal.bcs.AbstractOCFBCSTerminal;
import de.dalrefen.opencard.terminal.bcs.OCFBCSClass3Terminal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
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

public class Certinomis extends GovCS implements PinInformationProvider {
	private static final Log log = LogFactory.getLog(Certinomis.class);
	/**
	 * Returned both by getIssuerConstant and by readIssuerFromATR, so the issuer never depends on
	 * card contents.
	 */
	static String ISSUER_CONSTANT = "Certinomis";
	/**
	 * Holds a single pattern; historicalsEquals compares against index 0 only and requires an
	 * exact byte-for-byte match.
	 */
	private static final byte[][] HISTORICALS = {
		HexString.parseHexString("80 31 80 65 b0 83 02 04 7e 83 00 90 00")
	};
	@Override
	protected boolean isIssuerReadRequired() { return true; }

	@Override
	protected Card createCardInt(Terminal _ct, int _slotID) {
		// Only the card ID comes from the registry; the application IDs below are fixed, so they
		// are unique within one card only.
		long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
		long idOfMFApplication = 1000001;
		long idOfApplication1 = 1000002;
		// The master file is addressed by its absolute path, and the same reference serves as both
		// directory and file of its entry.
		FileReference dirRefMF = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00");
		FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
		// The signature application is built first so that it can be registered in the master-file
		// manager before the master-file application wraps that manager.
		CardApplication application1 = createApp1Sig(_ct, _slotID, idOfCard, idOfMFApplication, idOfApplication1);
		CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
		mfManager.putApplication(application1);
		CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, _ct.getID(), _slotID, this, CardObjectRegistryImpl.getInstance());
		Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, getCardTypeEnum().getType(), super.getCard(), mfApplication, _ct.getID(), _slotID, this, CardObjectRegistryImpl.getInstance());
		return card;
	}

	/**
	 * Builds the signature application and links its file, PIN and key to each other through their
	 * numeric IDs, so the key can find its certificate file and the PIN that guards it.
	 */
	private CardApplication createApp1Sig(Terminal _ct, int _slotID, long idOfCard, long idOfMFApplication, long idOfApplication1) {
		long idOfFile04 = 3000004;
		long idOfPin01 = 2000001;
		long idOfKey01 = 4000001;
		byte pinID01 = (byte)0x81;
		KeyID k01 = new KeyID("06");

		// The application is given by its AID string; selectSubDirectory selects it by name rather
		// than by path.
		FileReference dirRef1 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "a0000000180c000001634200");

		FileReference fileRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1600");
		FileEntry fileEntry01 = new FileEntry(dirRef1, fileRef01);

		// Transparent file that holds the certificate; readSelectedFile scans its content for it.
		FileReference fileRef04 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50005040");
		FileEntry fileEntry04 = new FileEntry(dirRef1, fileRef04);

		// Ties card, PIN, certificate file and key together as the user entry of the chain, with
		// both trailing values left null.
		OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile04, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

		CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0004sigCer", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication1, _ct.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
		// PIN reference 0x81 is what getRetryCount sends through _info.getPinID().
		CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "SignaturePIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry04, idOfCard, idOfApplication1, _ct.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);
		// One key carries the default, plain and qualified signature types combined as a bit set;
		// KeyID "06" is later placed in the MSE command.
		CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()}), fileEntry04, idOfCard, idOfApplication1, _ct.getID(), _slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile04, idOfPin01, k01);

		CardObjectManager manager1 = new CardObjectManagerImpl(idOfApplication1);
		CardApplication application1 = new CardApplicationImpl("a0000000180c000001634200", idOfApplication1, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntry01, manager1, idOfCard, idOfMFApplication, _ct.getID(), _slotID, this, CardObjectRegistryImpl.getInstance());
		application1.putFile(file04);
		application1.putPin(pin01);
		application1.putKey(key01);
		return application1;
	}

	@Override
	protected OCFCertificateInfo[] createCertificateInfos() {
		List<OCFCertificateInfo> result = new ArrayList<OCFCertificateInfo>();
		return result.toArray(new OCFCertificateInfo[result.size()]);
	}

	@Override
	protected final CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters _algorithmParameter) {
		CardChannelManager cm = new CardChannelManager();
		cm.destroy();
		// Six bytes of header and tag plus a length byte and the hash. For a 20-byte hash: 6 + 1 +
		// 20 = 27 bytes.
		byte[] store = new byte[6 + (_hashValue == null? 0 : 1 + _hashValue.length)];
		store[0] = 0x00;
		store[1] = 0x2a;
		store[2] = (byte)0x90;
		store[3] = (byte)0xa0;
		// Lc is the hash length plus the tag and length bytes. With 20 bytes: Lc = 22, and 5
		// header bytes + 22 = 27, the full array.
		store[4] = (byte)(_hashValue.length+2);
		store[5] = (byte)0x90;
		if (_hashValue != null) {
			store[6] = (byte)_hashValue.length;
			// The hash starts at index 7, after the 0x90 tag at index 5 and its length at index 6.
			System.arraycopy(_hashValue, 0, store, 7, _hashValue.length);
		}
		return new CommandAPDU(store);
	}

	@Override
	public byte getPasswordBlockFiller(OCFCertificateInfo _info) {
		return (byte)0x00;
	}

	@Override
	protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithmName, AlgorithmParameters _algorithmParam) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		// The algorithm name is compared with equals, so a null name throws. "SHA256" selects
		// algorithm byte 0x42 and every other name selects 0x12.
		if (_hashAlgorithmName.equals("SHA256")) {
			// MSE SET with P1 0x41 and P2 0xB6, followed by six data bytes: tag 80 with the
			// one-byte algorithm reference, then tag 84 with the one-byte key reference from
			// _info, for example "... 84 01 06" for the key built in createApp1Sig.
			return new CommandAPDU(HexString.parseHexString("00 22 41 " + HexString.hexify( (byte) 0xb6) + " 06 80 01 42 84 01 " + HexString.hexify(_info.getKeyID().getID())));
		}
		return new CommandAPDU(HexString.parseHexString("00 22 41 " + HexString.hexify( (byte) 0xb6) + " 06 80 01 12 84 01 " + HexString.hexify(_info.getKeyID().getID())));
	}

	@Override
	protected byte[] getHistoricals() {
		// Returns null; recognition instead relies on historicalsEquals and the stored pattern.
		return null;
	}

	protected Card.CardTypeEnum getCardTypeEnum() {
		return Card.CardTypeEnum.CERTINOMIS;
	}

	@Override
	protected String getIssuerConstant() {
		return ISSUER_CONSTANT;
	}

	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		return ISSUER_CONSTANT;
	}
	
	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		// Arrays.equals returns false for null input, so a card without historical bytes never
		// matches.
		return Arrays.equals(HISTORICALS[0], _historicals);
	}

	@Override
	protected byte getPaddingIndicator() {
		return (byte)0x00;
	}

	@Override
	public String getDisplayName() {
		return "Certinomis (?)";
	}

	@Override
	protected String getOSName() {
		return "(GPK 1.0)";
	}

	@Override
	public int getPasswordBlockLength(OCFCertificateInfo _info) {
		// Together with the 0x00 filler from getPasswordBlockFiller, this gives a 16-byte PIN
		// block; min and max PIN length are both 6, so the PIN length is fixed.
		return 16;
	}

	@Override
	protected boolean usesASN1HeaderWithSignHash() {
		return false;
	}

	@Override
	public int getMaxPINLength(OCFCertificateInfo _info) {
		return 6;
	}

	@Override
	public int getMinPINLength(OCFCertificateInfo _info) {
		return 6;
	}

	@Override
	protected void selectFile(CardChannel _channel, FileEntry _file, boolean _re) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		super.selectFile(_channel, _file, _re);
	}

	@Override
	protected void selectFile(CardChannel _channel, FileReference _file) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		// Selects by absolute path and asks for no reply data. Only a missing response raises an
		// exception; any status word is accepted.
		CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_PATH_ABSOLUTE, SELECT_P2_NONE_REPLY, _file.reference, GENERAL_LC_UNUSED);
		log.debug("SELECT SUB FILE CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
	}

	@Override
	protected ResultObject readSelectedFile(CardChannel _channel, int _offset, int _length) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		// Only a read length of exactly 2048 takes this chunked path with a certificate search;
		// every other length goes to the base implementation.
		if (_length == 2048) {
			CommandAPDU cmd = null;
			ResponseAPDU res = null;
			byte[] readBytes = null;
			int chunkSize = getMaximumChunkSize();
			int availableChunkSize = chunkSize;
			int offset = _offset;
			boolean ignoreErrorCode = false;
			int err = NO_ERROR;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				do {
					// Each pass reads getMaximumChunkSize bytes at the current offset, and the
					// offset then advances by that same amount.
					availableChunkSize = chunkSize;
					cmd = createReadBinaryCommand(offset, chunkSize);
					res = _channel.sendCommandAPDU(cmd);
					if (res == null) {
						throw new ResponseCodeException(resources.getString("no_response"));
					}
					err = res.sw();
					if (err != NO_ERROR) {
						// INVALID_PARAMETER ends the loop and marks the error code as ignorable,
						// so data read before it still counts as a success.
						if (err == INVALID_PARAMETER) {
							ignoreErrorCode = true;
							break;
						}
						// Any other error, apart from illegal offset and end of file, stops
						// reading without marking the error as ignorable; the bytes collected so
						// far are still searched.
						if (err != ILLEGAL_OFFSET && err != END_OF_FILE) {
							break;
						}
					}
					if (res.data() != null && res.data().length > 0) {
						baos.write(res.data());
						// a run of zero bytes marks the end of the used file content
						if (ByteUtil.indexOf(res.data(), new byte[16]) >= 0) {
							break;
						}
					}
					offset += availableChunkSize;
					if (baos == null) {
						break;
					}
					chunkSize = getMaximumChunkSize();
					// End of file and illegal offset still append the data of this response before
					// stopping, so a short last chunk is kept.
					if (err == END_OF_FILE || err == ILLEGAL_OFFSET) {
						log.debug("precisely when it means to ...");
						ignoreErrorCode = true;
						break;
					}
				} while (true);
				baos.flush();
				baos.close();
				readBytes = baos.toByteArray();
			} catch (IOException e) {
			}
			log.debug(ignoreErrorCode);
			// Fallback result: all bytes read, reported as success even when no certificate is
			// found in them.
			ResultObject ro = new ResultObject();
			ro.setResultData(readBytes);
			ro.setResultCode(NO_ERROR);
			// Passing true asks for a certificate whose non-repudiation key-usage bit is set; when
			// one is found it replaces the raw bytes as the result.
			ResultObject xo = findCertificate(res, readBytes, ignoreErrorCode, true);
			if (xo != null && xo.getResultData() != null) {
				try {
					CertificateFactory factory = CertificateFactory.getInstance("X.509");
					factory.generateCertificate(new ByteArrayInputStream((byte[])xo.getResultData()));
					MessageDigest.getInstance("SHA1", "BC");
				} catch (Exception e) {
				}
				return xo;
			}
			return ro;
		} else {
			return super.readSelectedFile(_channel, _offset, _length);
		}
	}

	@Override
	protected boolean useKeyboard() {
		// Class-3 terminals return false and every other terminal returns true.
		if (OCFBCSClass3Terminal.class.isInstance(ctReference)) {
			return false;
		}
		return true;
	}

	@Override
	protected void selectMasterFile(CardChannel _channel) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {

	}

	@Override
	protected void selectSubDirectory(CardChannel _channel, FileReference _directory) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
		// Selects the directory by its name (the AID) and asks for file control information; as
		// with file selection, only a missing response raises an exception.
		CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_FILE_CONTROL_INFORMATION, _directory.reference, GENERAL_LC_UNUSED);
		log.debug("SELECT SUB DIR CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		log.debug("SELECT SUB DIR RES : " + HexString.hexify(res.getBuffer(), false));
	}

	@Override
	public boolean isStapleSign() {
		return false;
	}

	@Override
	public boolean isMultiSign() {
		return false;
	}

	@Override
	protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters _algorithmParameter) {
		// Layout is header, Lc, hash, then Le 0x00. For a 20-byte hash the array has 26 bytes: Lc
		// = 20 at index 4, the hash at 5..24, and Le at 25.
		byte[] store = new byte[6 + (_hashValue.length)];
		store[0] = 0x00;
		store[1] = 0x2a;
		store[2] = (byte)0x9e;
		store[3] = (byte)0x9a;
		store[4] = (byte)_hashValue.length;
		System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
		store[store.length - 1] = 0x0;
		return new CommandAPDU(store);
	}

	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
		List<String> c = new ArrayList<String>();
		// Encryption-usage certificates get an empty list; all other usages get SHA1 only.
		if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
			c.add("SHA1");
		}
		return c;
	}

	// Scans the data for DER sequences and returns the first certificate whose non-repudiation bit matches
	public static ResultObject findCertificate(ResponseAPDU res, byte[] readBytes, boolean ignoreErrorCode, boolean repudiation) {
		List<Integer> certPositionOffsetList = new ArrayList<Integer>();
		int index = 0;
		// 30 82 starts a DER SEQUENCE with a two-byte length, the usual opening of a certificate
		// larger than 255 bytes.
		byte[] search = HexUtil.parse("3082");
		int boffset = 0;
		while ((index = ByteUtil.indexOf(readBytes, search, boffset)) >= 0) {
			certPositionOffsetList.add(index);
			// Advancing by one byte also finds sequences nested inside a certificate, but they
			// follow the outer one in the list and are tried after it.
			boffset = index + 1;
		}
		log.debug("certPositionOffsetList-Count: " + certPositionOffsetList.size());
		ResultObject ro = new ResultObject();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (Integer certPositionOffset : certPositionOffsetList) {
				ByteArrayInputStream bis = new ByteArrayInputStream(readBytes);
				bis.skip(certPositionOffset);
				// The 4 added bytes cover the 0x30 tag, the 0x82 byte and the two length bytes.
				// For 30 82 03 A0 the content length is 928 bytes, so 932 bytes are cut out.
				int l = ASN1Util.getLength(bis).intValue() + 4;
				log.debug("l: " + l);
				byte[] c = ByteUtil.subbytes(readBytes, certPositionOffset, certPositionOffset + l);
				Certificate cert = null;
				try {
					cert = cf.generateCertificate(new ByteArrayInputStream(c));
					log.debug("Cert: found");
				} catch (Exception e) {
					// Candidates that do not parse as X.509, such as nested sequences, are
					// skipped.
					continue;
				}
				if (X509Certificate.class.isInstance(cert)) {
					X509Certificate x509 = X509Certificate.class.cast(cert);
					// Index 1 of the X.509 key-usage array is nonRepudiation. Certificates without
					// a key-usage extension never match.
					if (x509.getKeyUsage() != null && x509.getKeyUsage()[1] == repudiation) {
						// The card's status word is used only when the caller has not marked the
						// error code as ignorable.
						ro.setResultCode(ignoreErrorCode? NO_ERROR : res.sw());
						ro.setResultData(c);
						return ro;
					}
				}
			}
		} catch (Exception e) {
			log.fatal(e);
		}
		// When nothing matches, the result has no data, and readSelectedFile then falls back to
		// the raw bytes.
		return ro;
	}

	@Override
	protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		// _info.getPinID() carries the PIN reference set in createApp1Sig.
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
		log.debug("FBZ CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		log.debug("FBZ RES : " + HexString.hexify(res.getBuffer(), false));
		// The retry count is taken from the low nibble of the status word. For example, 0x63C3
		// gives 3. 9000 (PIN already verified) gives no count, as on the other cards.
		return res.sw() == NO_ERROR ? -1 : res.sw() & 0x0f;
	}

	@Override
	protected final ResultObject signHash(CardChannel _channel, OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithmName, AlgorithmParameters _algorithmParam) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		CommandAPDU cmd = null;
		ResponseAPDU res = null;
		cmd = createSignHashCommand(_hashValue, _algorithmParam);
		// On a BCS terminal the hash command goes straight to the terminal, to slot index plus
		// one, and the reply is taken from that call, so no GET RESPONSE is sent.
		if (AbstractOCFBCSTerminal.class.isInstance(ctReference)) {
			AbstractOCFBCSTerminal aobt = AbstractOCFBCSTerminal.class.cast(ctReference);
			log.debug("PUT HASH CMD : " + HexString.hexify(cmd.getBuffer(), false));
			try {
				res = new ResponseAPDU(aobt.getBCSTerminal().sendCardCommand(CardObjectRegistryImpl.getInstance().getCard(smartcard).getSlotID() + 1, new CommandImpl(cmd.getBytes()), 32).getRaw());
				log.debug("PUT HASH RES : " + HexString.hexify(res.getBuffer(), false));
			} catch (Exception e) {
				// Any failure on the terminal path is rewrapped as a ResponseCodeException
				// carrying the original message.
				throw new ResponseCodeException(e.toString());
			}
		} else {
			log.debug("PUT HASH CMD : " + HexString.hexify(cmd.getBuffer(), false));
			res = _channel.sendCommandAPDU(cmd);
			log.debug("PUT HASH RES : " + HexString.hexify(res.getBuffer(), false));
			log.debug("GET RESPONSE CMD : " + HexString.hexify(new byte[]{(byte)0x00,(byte)0xc0, 0x00, 0x00, 0x14}, false));
			// Over a plain channel, a GET RESPONSE for 0x14 (20) bytes follows the hash command;
			// its reply is logged only and then overwritten.
			res = _channel.sendCommandAPDU(new CommandAPDU(new byte[]{(byte)0x00,(byte)0xc0, 0x00, 0x00, 0x14}));
			log.debug("GET RESPONSE RES : " + HexString.hexify(res.getBuffer(), false));
		}
		// Second step of signing: a PSO with P1 0x9E, P2 0x9A and Le 0x00 and no data, so the card
		// signs the hash it already holds.
		cmd = new CommandAPDU(HexUtil.parse("002a9e9a00"));
		log.debug("SIGN HASH CMD : " + HexString.hexify(cmd.getBuffer(), false));
		res = _channel.sendCommandAPDU(cmd);
		log.debug("SIGN HASH RES : " + HexString.hexify(res.getBuffer(), false));
		ResultObject ro = new ResultObject();
		// Only this final response sets the result; the status words of the hash command are not
		// checked.
		ro.setResultCode(res.sw());
		ro.setResultData(res.data());
		return ro;
	}
}
