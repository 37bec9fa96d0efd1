/*
 * Describes one kind of card to the GovCS base class: the object tree it exposes, its certificate
 * entries, its PIN block layout and the APDUs it sends to set a security environment, authenticate
 * and decrypt. createCardInt builds a root MF application that owns two child applications and one
 * PIN. The child selected by name d27600006601 holds a signature key with its own PIN reference
 * 0x81, while the child selected by name a000000167455349474e holds two keys guarded by the MF PIN
 * reference 0x01. createCertificateInfos describes the same three keys by file references, key IDs
 * and PIN references, so the two must be kept in step. Key ID 84, 82 or 83 also decides which hash
 * names are offered and which algorithm byte goes into MANAGE SECURITY ENVIRONMENT.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.base;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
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

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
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

/**
 * Card-specific settings and command builders; every override here replaces a GovCS hook for this
 * card type.
 */
public class DefaultHBA extends GovCS {
    
    /**
     * Used only by readIssuerFromATR, to log a Throwable raised while it talks to the card.
     */
    private static final Log log = LogFactory.getLog(DefaultHBA.class);

    /**
     * Returned both by getIssuerConstant and by readIssuerFromATR when its identifying SELECT
     * succeeds, so the two values agree.
     */
    public static final String ISSUER_HBA = "HBA";
    
    @Override
    protected String getIssuerConstant() {
        return ISSUER_HBA;
    }

    @Override
    protected boolean isIssuerReadRequired() {
        // The SELECT in readIssuerFromATR identifies this card, so it is asked even when an
        // earlier service has read an issuer already.
        return true;
    }

    /**
     * No historical bytes are given for this card, and historicalsEquals below accepts any
     * argument, null included.
     */
    @Override
    protected byte[] getHistoricals() {
        return null;
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        return true;
    }

    /**
     * Only the card ID comes from the registry; the IDs of applications (1000000, 1000001,
     * 1000003), PINs (2000001, 2000002), files (3000001 to 3000006) and keys (4000001 to 4000003)
     * are fixed numbers, so each card built here reuses them.
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
    	long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
    	long idOfPinCH = 2000001L;
    	long idOfMFApplication = 1000000L;
    	// The child applications are built before the MF PIN, so idOfPinCH is passed down as a
    	// number; the e-Sign keys and certificate infos refer to that PIN by ID before pinCH
    	// itself exists.
    	CardApplication applicationQSIGN = createQSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCH);
    	CardApplication applicationESIGN = createESignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCH);

    //  MF

    	byte pinID01 = 0x01;

    	// The MF is selected by file ID 3f00, and its FileEntry uses the same reference as both
    	// directory and target.
    	FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
    	FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

    	// The MF PIN (reference 0x01) lists both key 4000002 and key 4000003 from
    	// e-Sign. createCertificateInfos uses the same 0x01 for key IDs 82 and 83.
    	CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschlüsselungs-PIN", idOfPinCH , CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard,  idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, new long[]{4000002L, 4000003L});

    	// The MF manager is keyed by the MF application ID and holds both child applications and
    	// the MF PIN; the child applications keep their own objects in their own managers.
    	CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
    	mfManager.putApplication(applicationQSIGN);
    	mfManager.putApplication(applicationESIGN);
    	mfManager.putPin(pinCH);

    	// idOfMFApplication is passed as both the application ID and the parent ID, which marks
    	// this application as the root of the tree.
    	CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
    	// The card name joins the display name, which already ends in a space, with a dash and the
    	// registry ID, e.g. ID 17 gives "Heilberufsausweis -17".
    	Card card = new CardImpl(this.getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, this.getCardTypeEnum().getType(), super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());	

    	return card;
    }
    
    /**
     * Protected and not final, so a subclass can report a different card type while reusing the
     * whole object tree.
     */
    protected Card.CardTypeEnum getCardTypeEnum() {
		return Card.CardTypeEnum.HPC_HBA;
	}

	/**
	 * Builds the application selected by name d27600006601: one signature key (card key ID 84),
	 * the PIN with reference 0x81 bound to that key, and four transparent files c000 to c003, each
	 * tied to the key. The returned application names the MF as its parent.
	 */
	private CardApplication createQSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
		long idOfApplicationQSIGN = 1000003L;
    	long idOfPin01 = 2000002L;
    	long idOfFile01 = 3000001L;
    	long idOfFile02 = 3000002L;
    	long idOfFile03 = 3000003L;
    	long idOfFile04 = 3000004L;
    	long idOfKey01 =  4000001L;
    	KeyID k01 = new KeyID("84");
    	// This PIN reference must match the 0x81 given for key 84 in createCertificateInfos.
    	byte pinID01 = (byte) 0x81;


    	FileReference dirRefQSIGN = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
    	FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
    	FileEntry fileEntry01 = new FileEntry(dirRefQSIGN, cerRef01);
    	FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c001");
    	FileEntry fileEntry02 = new FileEntry(dirRefQSIGN, cerRef02);
    	FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c002");
    	FileEntry fileEntry03 = new FileEntry(dirRefQSIGN, cerRef03);
    	FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c003");
    	FileEntry fileEntry04 = new FileEntry(dirRefQSIGN, cerRef04);

    	// Links PIN, certificate file c000 and key for signing; the other three files are passed
    	// as extra files belonging to the same chain entry.
    	OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01,idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG, new long[] {idOfFile02, idOfFile03, idOfFile04});

    	CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
    	CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer1", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
    	CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer2", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
    	CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer3", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
    	CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard,  idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);
    	// Key types are merged as bits into one value; the key lists c000 as its certificate file,
    	// c001 to c003 as further files and pin01 as its only PIN.
    	CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),fileEntry01, idOfCard,  idOfApplicationQSIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, new long[]{idOfFile01}, new long[]{idOfFile02, idOfFile03, idOfFile04}, new long[]{idOfPin01}, k01 );

    	// Unlike the MF, the objects are added through the application's put methods, not through
    	// the manager directly.
    	CardObjectManager managerQSIGN = new CardObjectManagerImpl(idOfApplicationQSIGN);
    	CardApplication applicationQSIGN = new CardApplicationImpl("d27600006601", idOfApplicationQSIGN, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntry01, managerQSIGN, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
    	applicationQSIGN.putPin(pin01);
    	applicationQSIGN.putFile(file01);
    	applicationQSIGN.putFile(file02);
    	applicationQSIGN.putFile(file03);
    	applicationQSIGN.putFile(file04);
    	applicationQSIGN.putKey(key01);
    	
    	return applicationQSIGN;
	}

	/**
	 * Builds the application selected by name a000000167455349474e with two keys (card key IDs 82
	 * and 83) and their certificate files c500 and c200. It holds no PIN of its own: both keys and
	 * both certificate infos name the MF PIN through idOfPinCH.
	 */
	private CardApplication createESignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
//  e-Sign.
		long idOfApplicationESIGN = 1000001L;
		long idOfFile01 = 3000005L;
		long idOfFile02 = 3000006L;
		long idOfKey01 =  4000002L;
		long idOfKey02 =  4000003L;

		KeyID k01 = new KeyID("82");
		KeyID k02 = new KeyID("83");
		FileReference dirRefESIGN = new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e");
		FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
		FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);
		FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
		FileEntry fileEntry02 = new FileEntry(dirRefESIGN, cerRef02);

		// No usage and no extra files are given for these two certificate infos, unlike the
		// signature key.
		OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01,OCFCertificateInfo.ChainEntry.USER, null, null);
		OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER,null, null);

		CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
		// Each of these keys takes a single certificate file ID and a single PIN ID, the MF PIN,
		// instead of arrays.
		CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT.getType(),CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType()}), fileEntry01, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);
		CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
		CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey02, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType()}), fileEntry02, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPinCH, k02);

		CardObjectManager managerESIGN = new CardObjectManagerImpl(idOfApplicationESIGN);

		// The application's FileEntry is that of c500, the first certificate file.
		CardApplication applicationESIGN = new CardApplicationImpl("a000000167455349474e", idOfApplicationESIGN, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}), fileEntry01, managerESIGN, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
		applicationESIGN.putFile(file01);
		applicationESIGN.putFile(file02);
		applicationESIGN.putKey(key01);
		applicationESIGN.putKey(key02);
		
		return applicationESIGN;
	}

	/**
	 * Gives the three keys of createCardInt as a list in this order: signature key 84, then 82,
	 * then 83. The entries use select references, key IDs and PIN reference bytes directly, not
	 * the registry object IDs.
	 */
	@Override
    protected final OCFCertificateInfo[] createCertificateInfos() {
    	List<OCFCertificateInfo> l = new ArrayList<OCFCertificateInfo>();
    	// Signature key 84 behind PIN reference 0x81, with c001 to c003 as extra FileEntries under
    	// the same application name.
    	l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE, "c000"), new KeyID("84"), (byte)0x81, OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG, new FileEntry[]{new FileEntry(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE, "c001")), new FileEntry(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE, "c002")), new FileEntry(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(SELECT_P1_CHILD_FILE, "c003"))}));
    	// Keys 82 and 83 both use PIN reference 0x01, the MF PIN created in createCardInt.
    	l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"), new FileReference(SELECT_P1_CHILD_FILE, "c500"), new KeyID("82"), (byte)0x01, OCFCertificateInfo.ChainEntry.USER));
    	l.add(new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"), new FileReference(SELECT_P1_CHILD_FILE, "c200"), new KeyID("83"), (byte)0x01, OCFCertificateInfo.ChainEntry.USER));
   
    	return l.toArray(new OCFCertificateInfo[l.size()]);
    }

    @Override
    protected String getOSName() {
        return "unknown COS";
    }

    /**
     * The trailing space is part of the value and shows up in every card name built by
     * createCardInt.
     */
    @Override
    public String getDisplayName() {
        return "Heilberufsausweis ";
    }

    /**
     * Limit of 240 bytes per chunk handed to GovCS.
     */
    @Override
    protected final int getMaximumChunkSize() {
        return 240;
    }

    /**
     * Builds an 8-byte block prefilled with 0xFF. Byte 0 holds 0x2 in the high nibble and the PIN
     * length in the low nibble; then digits follow two per byte, and an odd last digit gets 0xF as
     * its low nibble. Example: "12345" gives 25 12 34 5F FF FF FF FF. A null PIN gives 2F followed
     * by seven FF bytes.
     */
    protected final byte[] get2BlockPin(OCFCertificateInfo _info, char[] _pin)
    {
	byte[] result = new byte[getPasswordBlockLength(_info)];
	Arrays.fill(result, getPasswordBlockFiller(_info));
	result[0] = (byte)(0x20 |(_pin==null?0xf:_pin.length)); /* No Filler !*/
	if(_pin!=null){
	    // Works on a copy, which is zeroed after packing; the caller's array is not changed here.
	    char[] pin = new char[_pin.length];
	    System.arraycopy(_pin,0,pin,0, pin.length);
	    // Only seven bytes follow the header, so at most 14 digits are packed; the loop stops at
	    // the end of the block and drops any further digits.
	    for(int i = 1, j = 0; i<result.length && j<pin.length;i++){
		// Only the low four bits of each character are kept, so '0' to '9' become 0 to 9.
		result[i] = (byte)(((byte)(pin[j++])&0xf)<<4); // exactly one nibble left
		if(j<pin.length)
		    result[i]|= (byte)((byte)(pin[j++])&0xf);
		else
		    result[i]|=0xf;
	    }
    	    Arrays.fill(pin, (char)0);
	}
	return result;
    }

    /**
     * Fixes the size of the block built by get2BlockPin, whatever the certificate info.
     */
    @Override
    public final int getPasswordBlockLength(OCFCertificateInfo _info) {
        return 0x08;
    }

    @Override
    protected final byte[] getPaddedPIN(OCFCertificateInfo _info, char[] _pin) {
        return get2BlockPin (_info, _pin);
    }

    /**
     * Matches the format-2 layout that get2BlockPin produces.
     */
    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
    }

    /**
     * Fills every byte after the last packed digit; byte 0 is always overwritten with the control
     * and length nibble.
     */
    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        return (byte)0xFF;
    }

     /**
      * Intentionally empty: the result object is left exactly as the card returned it.
      */
     @Override
    protected final void adjustForPaddingByte(GovCS.ResultObject _ro) {
    }

    // The retry counter is not read for this card
    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException
    {
	// No APDU is sent and _channel is not used; -1 comes back for every info, and none of the
	// declared exceptions is thrown here.
	return -1;
    }

    /**
     * Chooses by key ID: key 83 gets an empty list, key 84 gets SHA1, RIPEMD160, SHA224, SHA384,
     * SHA512 and SHA256, and any other key, such as 82, gets SHA1 only.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
	List c = new ArrayList();

	// The key ID bytes are turned into a hex string for the comparison, so key ID bytes {0x83}
	// match "83".
	if(!"83".equals(HexString.hexify(_info.getKeyID().id))){
	    c.add("SHA1");
	    if("84".equals(HexString.hexify(_info.getKeyID().id))){
		c.add("RIPEMD160");
		c.add("SHA224");
		c.add("SHA384");
		c.add("SHA512");
		c.add("SHA256");
	    }
	}
	return c;
    }

    @Override
    protected final boolean usesASN1HeaderWithAuthentify() {
        return true;
    }

    /**
     * Data starts with tag 0x84, a length byte and the key ID bytes; signing and authentication
     * add tag 0x80, length 1 and an algorithm byte from getHashAndCryptoID. Example: key 84 with
     * SHA256 gives 84 01 84 80 01 42, and decrypting with key 83 gives 84 01 83. Any other _type
     * returns null.
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException
   {
	switch(_type)
	    {
	    case SE_SIGN_HASH:
		{
		    ByteArrayOutputStream data = new ByteArrayOutputStream();
		    data.write(0x84);
		    data.write(_info.getKeyID().getID().length);
		    data.write(_info.getKeyID().getID(),0,_info.getKeyID().getID().length);
		    data.write(0x80); //algorithm ID
		    data.write(0x01); //algorithm id length
		    data.write(getHashAndCryptoID(_hashAlgorithm, _info)); //hash and crypto algorithm
		    return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
		}
	    case SE_DECRYPT:
		{
		    ByteArrayOutputStream data = new ByteArrayOutputStream();
		    data.write(0x84);
		    data.write(_info.getKeyID().getID().length);
		    data.write(_info.getKeyID().getID(),0,_info.getKeyID().getID().length);
		    // Only the key reference is sent for decryption; no algorithm byte is added.
		    return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data.toByteArray());
		}
	    case SE_AUTHENTIFY:
		{
		    ByteArrayOutputStream data = new ByteArrayOutputStream();
		    data.write(0x84);
		    data.write(_info.getKeyID().getID().length);
		    data.write(_info.getKeyID().getID(),0,_info.getKeyID().getID().length);
		    data.write(0x80); //algorithm ID
		    data.write(0x01); //algorithm id length
		    data.write(getHashAndCryptoID(_hashAlgorithm, _info)); //hash and crypto algorithm
		    return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_AUTHENTICATION, data.toByteArray());
		}
	    default:
		return null;
	    }
    }

    /**
     * Keys other than 84 get 0x05 whatever the hash. For key 84 each supported hash name maps to
     * its own byte, and an unknown or null name gives 0x00.
     */
    private int getHashAndCryptoID(String _hashAlgorithm, OCFCertificateInfo _info){
	if(!"84".equals(HexString.hexify(_info.getKeyID().id))) return 0x05;
	if("SHA1".equals(_hashAlgorithm)) return 0x12;
	if("RIPEMD160".equals(_hashAlgorithm)) return 0x22;
	if("SHA224".equals(_hashAlgorithm)) return 0x32;
	if("SHA256".equals(_hashAlgorithm)) return 0x42;
	if("SHA384".equals(_hashAlgorithm)) return 0x52;
	if("SHA512".equals(_hashAlgorithm)) return 0x62;
	return 0x00;
    }

    /**
     * Builds a short APDU 00 88 00 00, then Lc, the hash, and Le 00 as last byte: 4 header bytes
     * plus Lc plus Le explain the extra 6. Example: a 20-byte hash gives 26 bytes with Lc 0x14. Lc
     * is a single byte, so only lengths up to 255 are encoded as given.
     */
    @Override
    protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters)
    {
	byte[] store = new byte[6 + _hashValue.length]; //one more for short APDU-encoding
	store[0] = 0x00; //CLA
	store[1] = (byte)0x88; //INS
	store[2] = 0x00;//P1
	store[3] = 0x00;//P2
	store[4] = (byte)_hashValue.length; //Lc
	System.arraycopy(_hashValue,0,store,5, _hashValue.length);
	store[store.length-1] = 0;
	return new CommandAPDU(store);
    }
    
    /**
     * Builds an extended-length APDU 00 2A 80 86, a 3-byte Lc (00 then two length bytes), the
     * padding indicator, the ciphertext and a 2-byte Le, for 10 bytes plus the ciphertext.
     * Example: 256 ciphertext bytes give Lc 00 01 01 and 266 bytes in all.
     */
    @Override
    protected final CommandAPDU createDecryptCommand(byte[] _encryptedBytes, byte _paddingIndicator, AlgorithmParameters algorithmParameters)
    {
	int index = 0;
	byte[] store = new byte[10 + _encryptedBytes.length];
	store[index++] = 0x00; //CLA
	store[index++] = 0x2a; //INS
	store[index++] = (byte)0x80;//P1
	store[index++] = (byte)0x86;//P2
	store[index++] = 0x00; //Lc (first byte)
	// The length counts the padding indicator byte too, which is sent right before the ciphertext.
	int len = _encryptedBytes.length+1;
	store[index++] = (byte)((len>>8)&0xff);
	store[index++] = (byte)((len>>0)&0xff);
	store[index++] = _paddingIndicator;
	System.arraycopy(_encryptedBytes,0,store,index, _encryptedBytes.length);
	index+=_encryptedBytes.length;
	// Two-byte Le 01 00, which asks for up to 256 response bytes.
	store[index++] = 0x01;
	store[index++] = 0x00;
	return new CommandAPDU(store);
    }

    /**
     * Identifies the card by sending commands rather than parsing the ATR. It returns ISSUER_HBA
     * when the SELECT by name succeeds, "" when that SELECT gets no response or a status other
     * than NO_ERROR, and null when anything throws.
     */
    @Override
    protected String readIssuerFromATR(
	    CardChannel _channel) {
	try {
	    CommandAPDU cmd = null;
	    ResponseAPDU res = null;
	    int err = NO_ERROR;
	    boolean tryGetData = false;
	    /*
	     * select the master file
	     */
	    cmd = createSelectMasterFile ();
	    // A failing MF select does not stop the method; only the SELECT below decides the result.
	    if(cmd!=null){
		res = _channel.sendCommandAPDU(cmd);
		if(res==null) tryGetData = true;
		err = res.sw();
		if(err!=NO_ERROR){
		    tryGetData = true;
		}
	    }
	    // SELECT by name (P1 04) with P2 0C, so no response data is expected; Lc 06 is followed by
	    // the six name bytes.
	    res = _channel.sendCommandAPDU (new CommandAPDU (HexString.parseHexString("00 a4 04 0c 06 d2 76 00 00 40 02")));
	    if(res==null) return "";
	    err = res.sw();
	    if(err!=NO_ERROR){
		    return "" ; // Means : Not this card !
	    }
	    return ISSUER_HBA;
	} catch (Throwable ex) {
	    log.error("", ex);
	    return null;
	}
    }

}
