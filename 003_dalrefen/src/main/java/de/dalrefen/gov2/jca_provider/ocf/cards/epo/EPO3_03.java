/*
 * Describes one card version to the GovCS base class and supplies the APDUs and parsing it needs.
 * createCardInt builds an object tree: a master-file application holding a signature application
 * (five transparent files, a PIN and a signing key that share one certificate entry) and a second
 * application with two files. The signing overrides send a MANAGE SECURITY ENVIRONMENT command,
 * then the hash, then a fixed compute-signature command. The other overrides select files, read
 * the retry counter from the status word, and read the certificate file in chunks. findCertificate
 * then pulls out an X.509 certificate whose non-repudiation bit matches the request.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epo;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1Util;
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

public class EPO3_03 extends GovCS
{

    private static final Log log = LogFactory.getLog(EPO3_03.class);

    /**
     * readIssuerFromATR returns this text when the version string from EPOVersionAnalyzer is
     * contained in it; any other version yields null.
     */
    static final String ISSUER_CONSTANT = "European Patent Office v3.03";

    /**
     * Only entry 0 is ever compared, by exact byte equality in historicalsEquals.
     */
    private final static byte[][] HISTORICALS = {
    // Version 3.03
	HexString.parseHexString("80318065b0830201f383009000") };

    @Override
    protected boolean isIssuerReadRequired()
    {
	return true;
    }

    public EPO3_03()
    {
	keybordAllowed = true;
    }

    @Override
    protected boolean useKeyboard()
    {
	return true;
    }

    @Override
    protected Card createCardInt(Terminal terminal, int slotID)
    {
	// Only the card ID comes from the shared registry; the application, file, PIN and key IDs
	// below are fixed, so every card of this type gets the same object IDs under a different card
	// ID.
	long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
	long idOfMFApplication = 1000001;
	long idOfApplication2 = 1000003;
	long idOfApplication1 = 1000002;

	FileReference dirRefMF = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00");
	FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

	// Both child applications take the master-file ID as their parent and are registered in the MF
	// manager before the MF application object is built around that manager.
	CardApplication application1 = createApp1Sig(terminal, slotID, idOfCard, idOfMFApplication, idOfApplication1);
	CardApplication application2 = createApp2(terminal, slotID, idOfCard, idOfMFApplication, idOfApplication2);
	CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
	mfManager.putApplication(application1);
	mfManager.putApplication(application2);
	CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
		CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal
			.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
	Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.EPO.getType(),
		super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

	return card;
    }

    private CardApplication createApp1Sig(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication,
	    long idOfApplication1)
    {
	long idOfFile01 = 3000001;
	long idOfFile02 = 3000002;
	long idOfFile03 = 3000003;
	long idOfFile04 = 3000004;
	long idOfFile05 = 3000005;
	long idOfPin01 = 2000001;
	long idOfKey01 = 4000001l;
	// PIN reference 0x81 and key reference 06 are the values that getRetryCount and
	// createMSECommand later send to the card through the certificate info.
	byte pinID01 = (byte) 0x81;
	KeyID k01 = new KeyID("06");

	FileReference dirRef1 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "a0000000180c000001634200");
	FileReference fileRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1600");
	FileEntry fileEntry01 = new FileEntry(dirRef1, fileRef01);
	FileReference fileRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0002");
	FileEntry fileEntry02 = new FileEntry(dirRef1, fileRef02);
	FileReference fileRef03 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0003");
	FileEntry fileEntry03 = new FileEntry(dirRef1, fileRef03);
	FileReference fileRef04 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50005040");
	FileEntry fileEntry04 = new FileEntry(dirRef1, fileRef04);
	FileReference fileRef05 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0005");
	FileEntry fileEntry05 = new FileEntry(dirRef1, fileRef05);

	// Links the card, the signature PIN, the certificate file 04 and the signing key into one USER
	// chain entry. The key and the file refer back to it by the same IDs.
	OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile04, idOfKey01,
		OCFCertificateInfo.ChainEntry.USER, null, null);

	CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID1600", idOfFile01,
		CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication1, terminal.getID(),
		slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
	CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0002", idOfFile02,
		CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication1, terminal.getID(),
		slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
	CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0003", idOfFile03,
		CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication1, terminal.getID(),
		slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
	// Unlike the other files, which pass -1L, this file carries the signing key's ID as its last
	// argument, binding the certificate file to key01.
	CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0004sigCer", idOfFile04,
		CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication1, terminal.getID(),
		slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
	CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0005", idOfFile05,
		CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05, idOfCard, idOfApplication1, terminal.getID(),
		slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
	// The PIN uses fileEntry04, not a file of its own, so the entry selected before its retry
	// counter is read is the certificate file's path.
	CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "SignaturePIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(),
		fileEntry04, idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl
			.getInstance(), pinID01, idOfKey01);

	// The three key types are OR-ed into one bit mask by combineTypes, so this single key counts
	// as default, plain and qualified signature key at once.
	CardKey key01 = new CardKeyImpl(
		Disposeable.NO_LOCK,
		"SignatureKey",
		idOfKey01,
		TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
			CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType() }),
		fileEntry04, idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl
			.getInstance(), info01, idOfFile04, idOfPin01, k01);

	CardObjectManager manager1 = new CardObjectManagerImpl(idOfApplication1);

	// The application is named by its AID, and its own entry is fileEntry01, whose directory part
	// is that AID.
	CardApplication application1 = new CardApplicationImpl("a0000000180c000001634200", idOfApplication1,
		TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }), fileEntry01, manager1,
		idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
	application1.putFile(file01);
	application1.putFile(file02);
	application1.putFile(file03);
	application1.putFile(file04);
	application1.putFile(file05);
	application1.putPin(pin01);
	application1.putKey(key01);

	return application1;
    }

    private CardApplication createApp2(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication,
	    long idOfApplication2)
    {
	long idOfFile06 = 3000006;
	long idOfFile07 = 3000007;

	FileReference dirRef2 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "a000000018434d");
	FileReference fileRef06 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "9f7f");
	FileEntry fileEntry06 = new FileEntry(dirRef2, fileRef06);
	FileReference fileRef07 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0101");
	FileEntry fileEntry07 = new FileEntry(dirRef2, fileRef07);

	CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID9f7f", idOfFile06,
		CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry06, idOfCard, idOfApplication2, terminal.getID(),
		slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
	CardFile file07 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0101", idOfFile07,
		CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry07, idOfCard, idOfApplication2, terminal.getID(),
		slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

	CardObjectManager manager2 = new CardObjectManagerImpl(idOfApplication2);
	// An empty type array gives a mask with no type bits set. Unlike application1, its files are
	// added with put rather than putFile.
	CardApplication application2 = new CardApplicationImpl("a000000018434d", idOfApplication2, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[0]),
		fileEntry06, manager2, idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
		CardObjectRegistryImpl.getInstance());

	application2.put(file06);
	application2.put(file07);

	return application2;
    }

    @Override
    protected OCFCertificateInfo[] createCertificateInfos()
    {
	// An empty array; certificate info for this card comes from the OCFCertificateInfo built in
	// createApp1Sig.
	return new OCFCertificateInfo[0];
    }

    @Override
    protected final CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters)
    {
	// The hash is ignored: a fixed ISO 7816-8 PERFORM SECURITY OPERATION / COMPUTE DIGITAL
	// SIGNATURE command with Le 00, since signHash has already stored the hash on the card.
	return new CommandAPDU(new byte[] { 0x00, 0x2A, (byte) 0x9e, (byte) 0x9a, 0x00 });
    }

    @Override
    protected final ResultObject signHash(CardChannel _channel, OCFCertificateInfo _info, byte[] _hashValue,
	    String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
	    CardTerminalException, ResponseCodeException, OperationCancelledException
    {
	CommandAPDU cmd = null;
	ResponseAPDU res = null;
	// Builds a case-3 PSO HASH command: header 00 2A 90 A0, then Lc, then tag 0x90, the hash
	// length and the hash. For a 20-byte SHA-1 hash the buffer is 27 bytes, Lc is 22 (hash plus
	// tag and length byte) and buffer[6] is 20.
	byte[] buffer = new byte[7 + _hashValue.length];
	buffer[0] = 0x00;
	buffer[1] = 0x2A;
	buffer[2] = (byte) 0x90;
	buffer[3] = (byte) 0xA0;
	buffer[4] = (byte) (_hashValue.length + 2);
	buffer[5] = (byte) 0x90;
	buffer[6] = (byte) (_hashValue.length);

	System.arraycopy(_hashValue, 0, buffer, 7, _hashValue.length);

	cmd = new CommandAPDU(buffer);
	log.debug("PUT HASH CMD : " + HexString.hexify(cmd.getBuffer(), false));

	res = _channel.sendCommandAPDU(cmd);
	if (res == null)
	{
	    throw new ResponseCodeException(resources.getString("no_response"));
	}

	log.debug("PUT HASH RES  : " + HexString.hexify(res.getBuffer(), false));
	// A failed hash upload ends the operation here, returning the status word as result code with
	// no data instead of throwing.
	if (res.sw() != NO_ERROR)
	{
	    ResultObject ro = new ResultObject();
	    ro.setResultCode(res.sw());
	    return ro;
	}

	// Null is passed as the hash because the card already holds it; the base class then completes
	// the signature with the command from createSignHashCommand.
	return super.signHash(_channel, _info, null, _hashAlgorithm, algorithmParameters);
    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type,
	    String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
	    CardTerminalException, ResponseCodeException
    {
	// The Lc of 06 counts two three-byte TLVs, key reference tag 84 and algorithm tag 80. The key
	// ID must therefore hexify to exactly one byte. _type and the hash algorithm do not affect the
	// command.
	return new CommandAPDU(HexString.parseHexString("00 22 41 " + HexString.hexify((byte) 0xB6) + " 06 84 01 "
		+ HexString.hexify(_info.getKeyID().getID()) + " 80 01 12"));
    }

    @Override
    protected byte[] getHistoricals()
    {
	// Returns null while HISTORICALS holds a value; matching on historical bytes goes through
	// historicalsEquals instead.
	return null;
    }

    @Override
    protected String getIssuerConstant()
    {
	return ISSUER_CONSTANT;
    }

    @Override
    protected String readIssuerFromATR(CardChannel _channel)
    {
	String version = EPOVersionAnalyzer.getVersion(_channel);

	log.debug("EPO version: " + version);
	if (ISSUER_CONSTANT.contains(version))
	{
	    return ISSUER_CONSTANT;
	} else
	{
	    return null;
	}
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals)
    {
	return Arrays.equals(HISTORICALS[0], _historicals);
    }

    @Override
    protected byte getPaddingIndicator()
    {
	return (byte) 0x00;
    }

    @Override
    public String getDisplayName()
    {
	return "EPO V3.03";
    }

    @Override
    protected String getOSName()
    {
	return "(GPK 1.0)";
    }

    @Override
    public int getPasswordBlockLength(OCFCertificateInfo _info)
    {
	return 16;
    }

    @Override
    public int getMaxPINLength(OCFCertificateInfo _info)
    {
	// PIN length is capped at the 16-byte password block, so a PIN can fill the whole block.
	return getPasswordBlockLength(_info);
    }

    @Override
    protected boolean usesASN1HeaderWithSignHash()
    {
	return false;
    }

    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException,
	    NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException
    {
	// The info's file is selected before the query so that the PIN reference is resolved in that
	// directory.
	selectFile(_channel, _info.getFile());
	CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
	log.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
	String passwordName = _info.getPin().getName();
	ResponseAPDU res = _channel.sendCommandAPDU(cmd);
	if (res == null)
	{
	    throw new ResponseCodeException(resources.getString("no_response"));
	}
	log.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
	String message = APDUCommands.getVerifyErrorMsg(res.sw());
	// The error text is logged only for status words outside 63Cx, because 63Cx is the normal
	// answer carrying the count.
	if ((res.sw() & 0xfff0) != 0x63C0)
	{
	    log.debug("RC RESULT : " + message);
	}
	int errorCode = res.sw();
	// Mapping: 6985 means the PIN is not yet initialised; PASSWORD_COUNTER_EXPIRED and 63C0 mean
	// it is blocked; 63Cx with x above zero returns x (0x63C3 gives 3); any other word, including
	// NO_ERROR, falls through to -1.
	if (errorCode == 0x6985)
	{
	    throw new NotYetInitializedException(passwordName, errorCode, message);
	}
	else
	    if (errorCode == PASSWORD_COUNTER_EXPIRED)
	    {
		throw new RetryCounterExpiredException(passwordName, errorCode, message);
	    }
	    else
		if ((errorCode != NO_ERROR) && ((errorCode & 0xfff0) == 0x63C0))
		{
		    int retryCounter = errorCode - 0x63C0;
		    if (retryCounter == 0)
		    {
			throw new RetryCounterExpiredException(passwordName, errorCode, message);
		    }
		    else
		    {
			return retryCounter;
		    }
		}
	return -1;
    }

    @Override
    protected void selectFile(CardChannel _channel, FileEntry entry, boolean file) throws ResponseCodeException,
	    InvalidCardChannelException, CardTerminalException
    {
	super.selectFile(_channel, entry, file);
    }

    @Override
    protected void selectFile(CardChannel _channel, FileReference _file) throws ResponseCodeException,
	    InvalidCardChannelException, CardTerminalException
    {
	// The reference is always sent as an absolute path, whatever selection mode the FileReference
	// itself holds. The status word is only logged, so only a missing response throws.
	CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_PATH_ABSOLUTE, SELECT_P2_NONE_REPLY, _file.reference, GENERAL_LC_UNUSED);
	log.debug("SELECT FILE CMD : " + HexString.hexify(cmd.getBuffer(), false));
	ResponseAPDU res = _channel.sendCommandAPDU(cmd);

	if (res == null)
	{
	    throw new ResponseCodeException(resources.getString("no_response"));
	}

	log.debug("SELECT FILE RES : " + HexString.hexify(res.getBuffer(), false));
    }

    @Override
    protected ResultObject readSelectedFile(CardChannel _channel, int _offset, int _length)
	    throws ResponseCodeException, InvalidCardChannelException, CardTerminalException
    {
	// Only a 2048-byte request takes this chunked path, which reads until a stop condition and
	// then searches the data for a certificate. Other lengths go to the base class.
	if (_length == 2048)
	{
	    CommandAPDU cmd = null;
	    ResponseAPDU res = null;
	    byte[] readBytes = null;
	    int chunkSize = getMaximumChunkSize();
	    int offset = _offset;
	    boolean ignoreErrorCode = false;
	    int err = NO_ERROR;
	    try
	    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Each pass reads one chunk at offset and advances by the chunk size, not by the bytes
		// returned. With a chunk size of 128 the offsets are 0, 128, 256 and so on.
		do
		{

		    cmd = createReadBinaryCommand(offset, chunkSize);
		    res = _channel.sendCommandAPDU(cmd);

		    if (res == null)
		    {
			throw new ResponseCodeException(resources.getString("no_response"));
		    }

		    err = res.sw();

		    // Fehlercode 0x6A86 wird ignoriert.
		    if (err == INVALID_PARAMETER)
		    {
			ignoreErrorCode = true;
			break;
		    }

		    // End-of-file and illegal-offset answers may still carry data, so their bytes are kept
		    // before the loop ends below.
		    if ((err == NO_ERROR) || (err == ILLEGAL_OFFSET) || (err == END_OF_FILE))
		    {
			if ((res.data() != null) && (res.data().length > 0))
			{
			    baos.write(res.data());
			    // A run of 16 zero bytes anywhere in a chunk ends the read, with that chunk's data
			    // already appended.
			    if (ByteUtil.indexOf(res.data(), new byte[16]) >= 0)
			    {
				break;
			    }
			}
			offset += chunkSize;
		    } else
		    {
			// Any other status word stops reading without setting ignoreErrorCode, so
			// findCertificate reports that status word even if a certificate is found.
			break;
		    }

		    if (baos != null)
		    {
			// Chunksize muss zurückgesetzt werden!
			chunkSize = getMaximumChunkSize();
		    }
		    if ((err == END_OF_FILE) || (err == ILLEGAL_OFFSET))
		    {
			log.debug("precisely when it means to ...");
			ignoreErrorCode = true;
			break;
		    }
		} while (true);
		baos.flush();
		baos.close();
		readBytes = baos.toByteArray();
	    } catch (IOException e)
	    {
	    }

	    // Passing true asks for a certificate whose non-repudiation key-usage bit is set. When
	    // ignoreErrorCode is set, a found certificate is reported as NO_ERROR.
	    return findCertificate(res, readBytes, ignoreErrorCode, true);
	}
	return super.readSelectedFile(_channel, _offset, _length);
    }

    @Override
    protected void selectMasterFile(CardChannel _channel) throws ResponseCodeException, InvalidCardChannelException,
	    CardTerminalException
    {
	// do nothing
    }

    @Override
    protected void selectSubDirectory(CardChannel _channel, FileReference _directory) throws ResponseCodeException,
	    InvalidCardChannelException, CardTerminalException
    {
	// The directory is selected by name (its AID) and asks for control information. As with file
	// selection, the status word is only logged.
	CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_FILE_CONTROL_INFORMATION, _directory.reference, GENERAL_LC_UNUSED);
	log.debug("SELECT SUB DIR CMD : " + HexString.hexify(cmd.getBuffer(), false));
	ResponseAPDU res = _channel.sendCommandAPDU(cmd);

	if (res == null)
	{
	    throw new ResponseCodeException(resources.getString("no_response"));
	}

	log.debug("SELECT SUB DIR RES : " + HexString.hexify(res.getBuffer(), false));
    }

    @Override
    public boolean isStapleSign()
    {
	return false;
    }

    @Override
    public boolean isMultiSign()
    {
	return false;
    }

    @Override
    protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters)
    {
	// Case-4 command: four header bytes, Lc equal to the hash length, the hash, and a trailing Le
	// of 00. A 20-byte hash gives 26 bytes with Lc 20. Lc is a single byte, so the hash must be at
	// most 255 bytes.
	byte[] store = new byte[6 + _hashValue.length];
	store[0] = 0x00;
	store[1] = 0x2A;
	store[2] = (byte) 0x9e;
	store[3] = (byte) 0x9a;
	store[4] = (byte) _hashValue.length;
	System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
	store[store.length - 1] = (byte) 0x00;

	return new CommandAPDU(store);
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info)
    {
	List c = new ArrayList();
	// Encryption certificates get an empty list; every other usage offers only SHA1.
	if (_info.getUsage() != OCFCertificateInfo.Usage.ENC)
	{
	    c.add("SHA1");
	}
	return c;
    }

    public static ResultObject findCertificate(ResponseAPDU res, byte[] readBytes, boolean ignoreErrorCode,
	    boolean repudiation)
    {
	// Bestimmung der Offsets der Zertifikate (Suche nach 0x3082)
	List<Integer> certPositionOffsetList = new ArrayList<Integer>();
	// 30 82 is a DER SEQUENCE with a two-byte length, as an X.509 certificate begins. The search
	// restarts one byte past each hit, so matches inside a certificate body are also recorded and
	// tried.
	byte[] search = HexUtil.parse("3082");
	int index = 0;
	for (int boffset = 0; (index = ByteUtil.indexOf(readBytes, search, boffset)) >= 0; boffset = index + 1)
	{
	    certPositionOffsetList.add(index);
	}
	log.debug("certPositionOffsetList-Count: " + certPositionOffsetList.size());
	// versuche alle Zertifikate im Zertifikatsslot zu prüfen
	ResultObject ro = new ResultObject();
	try
	{
	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    for (Integer certPositionOffset : certPositionOffsetList)
	    {
		ByteArrayInputStream bis = new ByteArrayInputStream(readBytes);
		bis.skip(certPositionOffset);
		// The 4 added to the decoded content length covers the 30, the 82 and the two length
		// bytes. For 30 82 03 10 the content is 784 bytes and l is 788.
		Integer l = ASN1Util.getLength(bis).intValue() + 4;

		log.debug("l: " + l);

		// A candidate running past the end of the buffer is skipped rather than parsed, as are
		// candidates the factory cannot parse.
		if ((certPositionOffset + l) > readBytes.length)
		{
		    continue;
		}

		byte[] c = ByteUtil.subbytes(readBytes, certPositionOffset, certPositionOffset + l);
		Certificate cert = null;
		try
		{
		    cert = cf.generateCertificate(new ByteArrayInputStream(c));
		    log.debug("Cert: found");
		} catch (Exception e)
		{
		    continue;
		}
		if (X509Certificate.class.isInstance(cert))
		{

		    X509Certificate x509 = X509Certificate.class.cast(cert);
		    // Key-usage bit 1 is nonRepudiation. The first certificate whose bit equals the
		    // repudiation flag wins, and certificates without a key-usage extension never match.
		    if ((x509.getKeyUsage() != null) && (x509.getKeyUsage()[1] == repudiation))
		    {
			ro.setResultCode(ignoreErrorCode ? NO_ERROR : res.sw());
			ro.setResultData(c);
			return ro;
		    }
		}
	    }
	    // If no certificate matches, the ResultObject is returned without any result data, and any
	    // other exception is logged at fatal level with the same empty result.
	    return ro;
	} catch (Exception e)
	{
	    log.fatal(e);
	    return ro;
	}
    }
}
