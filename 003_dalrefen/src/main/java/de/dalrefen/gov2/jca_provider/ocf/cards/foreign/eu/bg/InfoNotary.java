/*
 * Provides the GovCS card service for one card type: it recognises the card by its historical
 * bytes and a token-info text, builds the in-memory object model of its applications, PIN,
 * certificate file and key, and builds the APDUs for signing and decryption. createCardInt and
 * createEncDecSignAutApp wire a fixed tree of numeric object IDs that refer to each other, and
 * createCertificateInfos repeats the same paths and key ID, so all three must change together.
 * Signing and decryption send the same command header bytes, and createMSECommand resets the
 * security environment and then builds the command that names the key.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.bg;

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
 * CardService for the Bulgarian card InfoNotary
 */
public class InfoNotary extends GovCS {
	
	private final static Log log = LogFactory.getLog(InfoNotary.class);
	
	/**
	 * Compared by content, not by reference, in historicalsEquals.
	 */
	private static final byte[] HISTORICALS = HexString.parseHexString("c8 08");
	
	/**
	 * Substring searched for in the PKCS#15 token info and appended to the issuer in
	 * readIssuerFromATR.
	 */
	private static final String TOKEN_INFO_CONTENT = "InfoNotary";
	
	protected byte[] getHistoricals() {
		return HISTORICALS;	
	}

	/**
	 * Uses Arrays.equals, so a null argument gives false and only an array of exactly these bytes
	 * matches.
	 */
	protected boolean historicalsEquals(byte[] _historicals) {
		return Arrays.equals(getHistoricals(), _historicals);		
	}
	
	/**
	 * The literal ends with TOKEN_INFO_CONTENT, the same suffix that readIssuerFromATR appends.
	 */
	protected String getIssuerConstant() {
		return "43 61 72 64 4f 53 20 56 34 2e 33 42 20 28 43 29 20 53 69 65 6d 65 6e 73 20 41 47 20 31 39 39 34 2d 32 30 30 34 00InfoNotary";
	}
	
	/**
	 * Returns no command object for selecting the master file.
	 */
	protected CommandAPDU createSelectMasterFile() {
		return null;
	}
	
	/**
	 * Sent as the byte that follows Lc in the decrypt command built by createDecryptCommand.
	 */
	protected byte getPaddingIndicator() {
		return (byte) 0;
	}
	
	/**
	 * The same minimum applies to every certificate info, because the argument is ignored.
	 */
	public int getMinPINLength(OCFCertificateInfo _info) {
		return 4;
	}
	
    /**
     * Combines the issuer from the superclass with the token-info check. For example, an issuer
     * "X" plus token info containing "InfoNotary" gives "XInfoNotary". A null issuer becomes just
     * "InfoNotary". Without that text the issuer is returned unchanged, even when it is null.
     */
    protected String readIssuerFromATR(CardChannel _channel) {
        String issuer = super.readIssuerFromATR(_channel);
        String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
        
        if (pkcs15TokenInfo != null && pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0) {
        	if(issuer == null) {
        		issuer = TOKEN_INFO_CONTENT;
        	} else {
        		issuer += TOKEN_INFO_CONTENT;
        	}
        }
        
        return issuer;   	
    }
    
    public boolean isIssuerReadRequired() {
        return true;    	
    }    
	
	/**
	 * Builds a tree with a fresh card ID from the registry and fixed IDs below it. The MF
	 * application (1000000) holds PIN 2000001 and application 1000001, which holds file 3000001
	 * and key 4000001. The PIN's long array names key 4000001, so changing the key ID in
	 * createEncDecSignAutApp means changing it here too.
	 */
	protected Card createCardInt(Terminal terminal, int slotID) {
        // create a new id for the card
        final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        
        // fixed id for the mf application
        final long idOfMFApplication = 1000000L;
        
    	// create pin mf
        final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        // The MF entry uses the 3f00 reference for both of its FileEntry arguments.
        final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        final long idOfPin = 2000001L;
        byte pinID = 0x01;
        // pinID 0x01 matches the (byte) 0x01 passed in createCertificateInfos.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{4000001L});
    	
    	// create encryption, signature, decryption, authentication application
       	CardApplication applicationEncSignAut =  this.createEncDecSignAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
       	
		// The manager and the MF application share idOfMFApplication, so each object under it
		// reports that ID as its parent application.
		CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
    	mfManager.putApplication(applicationEncSignAut);
    	mfManager.putPin(pin);
    	
    	// mf application
        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
    	
    	// The display name combines getDisplayName() with the card ID, for example "InfoNotary
    	// …-42" for card ID 42.
    	final Card card = new CardImpl(this.getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.INFO_NOTARY.getType(), super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
    	              
    	return card;
	}
	
	/**
	 * Creates one application holding a single transparent certificate file and one key. The key
	 * is typed for every default and non-default use combined with bit flags, so the same key
	 * serves signing, encryption, decryption and authentication. The OCFCertificateInfo ties the
	 * card, the PIN passed in, file 3000001 and key 4000001 together, and the key also stores the
	 * file and PIN IDs directly.
	 */
	private CardApplication createEncDecSignAutApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
		final long idOfApplication = 1000001L;
		final long idOfFile01 = 3000001L;
		final long idOfKey01 = 4000001L;
		final KeyID k01 = new KeyID("01");
		// The application path and the certificate path are the same absolute paths used in
		// createCertificateInfos.
		final FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B01");
        final FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301");
        final FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        
        final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        
        // create card file 01 in application
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        
        // create card key
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey/EncryptionKey/DecryptionKey/AuthenticationKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
        																																				CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
        																																				CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
        																																				CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
        																																				CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
        																																				CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
        																																				CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
        																																				CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
        																																				CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DECRYPTION.getType()																																				
        																																				}), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);
        
		CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // The application takes fileEntry01, the certificate entry, as its own entry, and
        // idOfMFApplication as its parent.
        CardApplication applicationApp = new CardApplicationImpl("1fff", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(file01);
        applicationApp.putKey(key01);           

		return applicationApp;
	}
	
	/**
	 * Returns one USER certificate entry with the same absolute paths and key ID "01" as
	 * createEncDecSignAutApp.
	 */
	protected OCFCertificateInfo[] createCertificateInfos() {
		return new OCFCertificateInfo[] {
			                              new OCFCertificateInfo(
			                            		  new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B01"), 
			                            		  new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301"),
							                      new KeyID("01"),
							                      (byte) 0x01,
							                      OCFCertificateInfo.ChainEntry.USER
							                      )
				           			        };
	}
	
	protected boolean usesASN1HeaderWithSignHash() {
		return true;
	}
	
    /**
     * Returns an empty list for ENC usage, so no hash algorithm is offered for encryption
     * certificates. Every other usage gets SHA1 and RIPEMD160.
     */
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
    	final List c = new ArrayList<>();
    	
    	if(_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
	    	c.add("SHA1");
	    	c.add("RIPEMD160");    		
    	}
    	return c;    	
    }
	
	/**
	 * Builds a 128-byte PKCS#1 type 1 block, 00 01 FF…FF 00 followed by the hash, and sends it in
	 * the same command header as createDecryptCommand. For a 20-byte hash the separator lands at
	 * index 107 and the hash fills 108 to 127. A hash of 128 bytes or more makes the separator
	 * index negative, and that array write throws.
	 */
	protected final CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {

		byte[] paddedBytes = new byte[128]; // the padded bytes have a fixed length of 128
        Arrays.fill(paddedBytes, (byte) 0xFF);
        paddedBytes[0] = 0x00;   
        paddedBytes[1] = 0x01;
        // The separator sits just before the hash, so everything between index 2 and the separator
        // stays 0xFF.
        paddedBytes[paddedBytes.length - 1 - _hashValue.length] = 0x00;
        System.arraycopy(_hashValue, 0, paddedBytes, paddedBytes.length - _hashValue.length, _hashValue.length);
        
        // Layout is CLA INS P1 P2, then Lc, then padding indicator 0x00, then the 128-byte block,
        // then Le. Lc is 129, which becomes 0x81 after the byte cast.
        byte[] data = new byte[7 + paddedBytes.length];
        data[0] = (byte) 0x00;
        data[1] = (byte) 0x2a;
        data[2] = (byte) 0x80;
        data[3] = (byte) 0x86;
        data[4] = (byte) (paddedBytes.length + 1);
        data[5] = (byte) 0x00;
        System.arraycopy(paddedBytes, 0, data, 6, paddedBytes.length);
        // The trailing 0x80 is Le, so 128 response bytes are requested.
        data[data.length - 1] = (byte) 0x80;
        
        return new CommandAPDU(data);		
	}
	
	/**
	 * Same layout as createSignHashCommand, but the data is the ciphertext and the indicator comes
	 * from the caller. Lc is the ciphertext length plus one for the indicator byte: 128 bytes of
	 * ciphertext give Lc 129, which is 0x81 after the cast.
	 */
	protected final CommandAPDU createDecryptCommand(byte[] _encryptedBytes, byte _paddingIndicator, AlgorithmParameters algorithmParameters) {
		int index = 0;
        byte[] data = new byte[7 + _encryptedBytes.length];
        data[index++] = (byte) 0x00;
        data[index++] = (byte) 0x2a;
        data[index++] = (byte) 0x80;
        data[index++] = (byte) 0x86;
        data[index++] = (byte) (_encryptedBytes.length + 1);
        data[index++] = _paddingIndicator;
        System.arraycopy(_encryptedBytes, 0, data, index, _encryptedBytes.length);
        index += _encryptedBytes.length;
        data[index] = (byte) 0x80;
        return new CommandAPDU(data);
	}	
	
    /**
     * Sends the decrypt command and throws when the response is missing or its status word is not
     * NO_ERROR. The error message is looked up from that status word.
     */
    protected ResultObject decrypt(CardChannel _channel, OCFCertificateInfo _info, byte[] _encryptedBytes, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
                                                                               ResponseCodeException, CardTerminalException,
                                                                               ResponseCodeException {
        final CommandAPDU cmd = this.createDecryptCommand(_encryptedBytes, getPaddingIndicator(), algorithmParameters);
        log.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));
        final ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));
        if (res.sw() != NO_ERROR) {
            throw new ResponseCodeException(res.sw(),
                                            APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
        }
        final ResultObject ro = new ResultObject();
        ro.setResultCode(res.sw());
        byte[] data = res.data();
        // strip PKCS#1 type 2 padding
        if (data.length > 2 && data[0] == 0 && data[1] == 2) {
            int i;
            for (i = 2; i < data.length; i++) {
                if (data[i] == 0) {
                    i++;
                    break;
                }
            }
            byte[] tmp = new byte[data.length - i];
            System.arraycopy(data, i, tmp, 0, tmp.length);
            data = tmp;
        }
        ro.setResultData(data);
        return ro;
    }	
    
	/**
	 * Sends a reset command first; only a null response throws, and its status word is not
	 * checked. It then builds tag 0x84, the key ID length and the key ID bytes, and wraps them
	 * with P1 0x01 and the encryption-operation P2. The same command is built for every _type and
	 * hash algorithm.
	 */
	protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws
                                                                                                                               InvalidCardChannelException,
                                                                                                                               CardTerminalException,
                                                                                                                               ResponseCodeException {
        CommandAPDU cmd = null;
        ResponseAPDU res = null;
        cmd = new CommandAPDU(HexString.parseHexString("00220301"));
        log.debug("RESET MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("RESET MSE RES : " + HexString.hexify(res.getBuffer(), false));
        final byte[] keyID = _info.getKeyID().getID();
        final byte[] data = new byte[2 + keyID.length];
        data[0] = (byte) 0x84;
        data[1] = (byte) keyID.length;
        System.arraycopy(keyID, 0, data, 2, keyID.length);
        return APDUCommands.createManageSecurityEnvironmentCommand((byte) 0x01, MSE_P2_ENCRYPTION_OPERATION, data);
    }
    
    /**
     * Reports every key as initialised without sending any command to the card.
     */
    protected synchronized boolean isKeyInitialized(CardChannel _channel,
    		OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException,
                CardTerminalException,
                InvalidCardChannelException {
    	return true;
   
    }
    
    /**
     * Returns -1 for every certificate info without reading a retry counter from the card.
     */
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws
    RetryCounterExpiredException,
    NotYetInitializedException,
    InvalidCardChannelException,
    CardTerminalException,
    ResponseCodeException {
    	return -1;

    }	    
    
    public String getDisplayName() {
    	return "InfoNotary " + super.getDisplayName();
    }
}
