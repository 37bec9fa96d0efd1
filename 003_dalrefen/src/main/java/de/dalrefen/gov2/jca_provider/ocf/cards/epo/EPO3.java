/*
 * Models one smart-card type for the GovCS layer and supplies its card-specific commands.
 * createCardInt builds an object tree: a card holding an MF application, which holds a signature
 * application (five transparent files, one PIN, one key with its certificate info) and a second
 * application with two files. Signing and authentication send APDUs assembled byte by byte here,
 * and the key is addressed through the MSE command. Certificate files are read in chunks, and
 * findCertificate scans the raw bytes for DER headers and returns the first parsable X.509
 * certificate whose non-repudiation bit matches the request.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epo;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1Util;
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

public class EPO3
    extends GovCS
{
    /**
     * Static so that the static findCertificate can log as well as the instance methods.
     */
    private static final Log log = LogFactory.getLog(EPO3.class);

    /**
     * Not final and package-visible; both getIssuerConstant and readIssuerFromATR return this
     * value.
     */
    static String ISSUER_CONSTANT = "European Patent Office V3"; //Europäisches Patentamt V3

    /**
     * Only element 0 is ever compared, in historicalsEquals.
     */
    private static final byte[][] HISTORICALS = new byte[][] {
        HexString.parseHexString("80318065b0831140c883009000") // $NON-NLS-1$
    };

    // Default Constructor
    public EPO3() {
        
    }

    @Override
    protected boolean isIssuerReadRequired() { return true; }

    /**
     * Builds the tree bottom-up, because each container needs its children at construction: the
     * child applications first, then the manager holding them, then the MF application wrapping
     * that manager, and finally the card wrapping the MF application. Only the card ID comes fresh
     * from the registry on each call; every other ID is a fixed constant, so two inserted cards
     * share application, file, PIN and key IDs and differ only by idOfCard.
     */
    @Override
    protected de.dalrefen.gov2.jca_provider.ocf.model.Card createCardInt(Terminal terminal, int slotID)
    {
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // The ID ranges keep object kinds apart: applications use 1000000+, PINs 2000000+, files
        // 3000000+ and keys 4000000+.
        long idOfMFApplication = 1000001;
        long idOfApplication2 = 1000003;
        long idOfApplication1 = 1000002;

        // The MF is addressed by absolute path 3f00, and its FileEntry uses the same reference for
        // both the directory and the file.
        FileReference dirRefMF = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

		CardApplication application1 = createApp1Sig(terminal, slotID,
				idOfCard, idOfMFApplication, idOfApplication1);

		CardApplication application2 = createApp2(terminal, slotID,
				idOfCard, idOfMFApplication, idOfApplication2);


        // The MF manager is keyed by the MF application ID and holds both child applications.
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(application1);
        mfManager.putApplication(application2);

        // MFCardApplication
        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance()); // $NON-NLS-1$
        // Card
        final CardImpl card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.EPO.getType(), super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance()); // $NON-NLS-1$

        return card;
    }

    /**
     * Builds the signature application. The PIN, the key, the certificate info and certificate
     * file 0004 all cross-reference each other by ID, so these IDs must stay consistent whenever
     * one of them changes.
     */
    private CardApplication createApp1Sig(Terminal terminal, int slotID,
			long idOfCard, long idOfMFApplication, long idOfApplication1) {
		long idOfFile01 = 3000001;
        long idOfFile02 = 3000002;
        long idOfFile03 = 3000003;
        long idOfFile04 = 3000004; //EF.Certificate
        long idOfFile05 = 3000005;
        long idOfPin01 = 2000001;
        long idOfKey01 = 4000001;
        byte pinID01 = 1;
        KeyID k01 = new KeyID("03");

        // Every file in this application is paired with the same DF reference through its
        // FileEntry, so a lookup selects the DF first and then the file.
        FileReference dirRef1 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "a0000000180a000001634200");
        FileReference fileRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1600");
        FileEntry fileEntry01 = new FileEntry(dirRef1, fileRef01);
        FileReference fileRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0002");
        FileEntry fileEntry02 = new FileEntry(dirRef1, fileRef02);
        FileReference fileRef03 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0003");
        FileEntry fileEntry03 = new FileEntry(dirRef1, fileRef03);
        FileReference fileRef04 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0004");
        FileEntry fileEntry04 = new FileEntry(dirRef1, fileRef04);
        FileReference fileRef05 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0005");
        FileEntry fileEntry05 = new FileEntry(dirRef1, fileRef05);
        
        
        // Ties the user certificate (file 0004) to PIN 2000001 and key 4000001 on this card; it is
        // handed to the key rather than returned by createCertificateInfos.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile04, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
      
        
        //fileFID1600 = File
        final CardFileImpl file01 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID1600", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
        										fileEntry01, idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

        //fileFID0002 = File
        final CardFileImpl file02 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0002", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
        										fileEntry02, idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

        //fileFID0003 = File
        final CardFileImpl file03 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0003", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
        										fileEntry03, idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

        //fileFID0004 = File DF 3f00/a0000000180a000001634200
        final CardFileImpl file04 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0004sigCer", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
        										fileEntry04, idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        //fileFID0005 = File
        final CardFileImpl file05 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0005", idOfFile05, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
		                					            fileEntry05, idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);


        //Pin 01
        final CardPinImpl pin01 = new CardPinImpl(Disposeable.NO_LOCK, "SignaturePIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(),
        											fileEntry04, idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);


        //Key 01
        final CardKeyImpl key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
        		TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()}),
        		fileEntry04, idOfCard, idOfApplication1, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile04, idOfPin01, k01);


        // Created empty; it fills as the putFile, putPin and putKey calls below register objects
        // on the application.
        CardObjectManager manager1 = new CardObjectManagerImpl(idOfApplication1);


        // Sig Application
        CardApplication application1 = new CardApplicationImpl("a0000000180a000001634200", idOfApplication1, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntry01, manager1, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance()); // $NON-NLS-1$

        application1.putFile(file01);
        application1.putFile(file02);
        application1.putFile(file03);
        application1.putFile(file04);
	    application1.putFile(file05);

        application1.putPin(pin01);

        application1.putKey(key01);
        
        
        return application1;
	}
    
    /**
     * Builds the second application, which has files only: no PIN, no key and no usage types,
     * because an empty type array is combined.
     */
    private CardApplication createApp2(Terminal terminal, int slotID,
			long idOfCard, long idOfMFApplication, long idOfApplication2) {
        long idOfFile06 = 3000006;
        long idOfFile07 = 3000007;
        
        
        FileReference dirRef2 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "a000000018434d");
        FileReference fileRef06 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "9f7f");
        FileEntry fileEntry06 = new FileEntry(dirRef2, fileRef06);
        FileReference fileRef07 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "0101");
        FileEntry fileEntry07 = new FileEntry(dirRef2, fileRef07);
        CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID9f7f", idOfFile06, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
    			fileEntry06, idOfCard, idOfApplication2, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);
        CardFile file07 = new CardFileImpl(Disposeable.NO_LOCK, "fileFID0101", idOfFile07, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
    			fileEntry07, idOfCard, idOfApplication2, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L);

        CardObjectManager manager2 = new CardObjectManagerImpl(idOfApplication2);

        // Its entry is file 9f7f; files are added with put rather than putFile.
        CardApplication application2 = new CardApplicationImpl("a000000018434d", idOfApplication2, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[0]), fileEntry06, manager2, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance()); // $NON-NLS-1$

        application2.put(file06);
        application2.put(file07);
		return application2;
	}

    
    /** Creates a CertificateInfo array for the card. */
    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        // Returns an empty array: the only certificate info for this card is the one built in
        // createApp1Sig and attached to the key.
        return new OCFCertificateInfo[0];
    }



    /**
     * The array is 7 bytes plus, when a hash is present, 1 byte plus the hash length. Bytes 0–3
     * hold CLA, INS, P1 and P2, and bytes 4–5 are fixed. The hash length goes in byte 6, the hash
     * starts at byte 7, and the last byte is a zero Le. For a 20-byte SHA-1 hash that gives 28
     * bytes: byte 6 = 0x14, hash in 7–26, byte 27 = 0x00. With a null hash the array has 7 bytes,
     * and byte 6 becomes the zero trailer.
     */
    @Override
	protected final CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
		byte [] store = new byte[7 + (_hashValue== null ? 0 : 1 + _hashValue.length)];
		store[0] = (byte) 0x80;
		store[1] = 0x2A;
		store[2] = (byte) 0x9E;
		store[3] = (byte) 0xAC;
		store[4] = (byte) 0x25;
		store[5] = (byte) 0x90;
	
		if (_hashValue != null)
		{
			store[6] = (byte) (_hashValue.length);
			System.arraycopy(_hashValue, 0, store, 7 , _hashValue.length);
		}
		store[store.length-1] = (byte) 0x00;
		return new CommandAPDU(store);
	}

	/**
	 * Builds MSE SET with P1 41 and P2 B6. Lc 06 covers two 3-byte TLVs: tag 84 carrying the key
	 * ID from _info, and tag 80 carrying 12. For a key ID of 0x03 the command is 00 22 41 B6 06 84
	 * 01 03 80 01 12.
	 */
	@Override
	protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		return new CommandAPDU(HexString.parseHexString("00 22 41" // $NON-NLS-1$
				+ " " + HexString.hexify((byte) 0xB6) + " 06 84 01 " // $NON-NLS-1$ // $NON-NLS-2$
				+ HexString.hexify(_info.getKeyID().getID()) + " 80 01 12"));
	}

    @Override
    protected byte[] getHistoricals() {
        return null;
    }

    @Override
    protected String getIssuerConstant() {
        return ISSUER_CONSTANT;
    }

    /**
     * Logs the version read over the channel by EPOVersionAnalyzer, but returns the fixed constant
     * whatever that version is.
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
    		log.debug("EPO version: "+EPOVersionAnalyzer.getVersion(_channel));
        return ISSUER_CONSTANT;
    }

	/**
	 * Compares only against the first HISTORICALS entry; a null argument yields false.
	 */
	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		return Arrays.equals(HISTORICALS[0], _historicals);
	}

	@Override
	protected byte getPaddingIndicator() {
		return (byte) 0x00;
	}

	/** This method returns a nice display name. */
	@Override
	public String getDisplayName() {
		return "EPO V3";
	}

	@Override
	protected String getOSName() {
		return "(GPK 1.0)";
	}

	@Override
	public int getPasswordBlockLength(OCFCertificateInfo _info) {
		return 8;
	}

	/**
	 * The maximum PIN length is tied to the 8-byte password block.
	 */
	@Override
	public int getMaxPINLength(OCFCertificateInfo _info) {
		return getPasswordBlockLength( _info);
	}

	/**
	 * -1 tells callers that this card reports no retry counter.
	 */
	@Override
	protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException,
			NotYetInitializedException, InvalidCardChannelException, CardTerminalException,
			ResponseCodeException 
	{
		// retry count not supported
		return -1;
	}

	
    
    @Override
    protected void selectFile(CardChannel _channel, FileEntry _entry, boolean _doCheck) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
    	super.selectFile( _channel, _entry, _doCheck);
    }

    /**
     * Sends SELECT with the master-file P1 and no-reply P2, using the raw file reference. Only a
     * missing response raises an exception; the status word is not examined, so a failed select
     * surfaces on the next command.
     */
    @Override
    protected void selectFile(CardChannel _channel, FileReference _file)
		            throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
    		CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_MASTER_FILE, SELECT_P2_NONE_REPLY, _file.reference, GENERAL_LC_UNUSED);
    		log.debug("SELECT FILE CMD : " +HexString.hexify(cmd.getBuffer(), false));
    		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
    		// determine the return code(s)
    		if (res == null) {
    			throw new ResponseCodeException(resources.getString("no_response")); // $NON-NLS-1$
    		}
    }
   
	/**
	 * Only a request for exactly 2048 bytes takes the chunked path. That value acts as a marker
	 * and is not used as a bound: the loop runs until a status or data condition stops it.
	 */
	@Override
    protected GovCS.ResultObject readSelectedFile(CardChannel _channel, int _offset, int _length)
        throws ResponseCodeException, InvalidCardChannelException, CardTerminalException
    {
        if (_length == 2048) { // certificate file is read chunk by chunk
            CommandAPDU cmd = null;
            ResponseAPDU res = null;
      	 	byte[] readBytes = null;
      	 	int chunkSize = getMaximumChunkSize();
      	 	int offset = _offset;
      	 	boolean ignoreErrorCode = false;
      	 	int err = NO_ERROR;
      	 	try {				
      	 		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      	 		// Each pass reads one chunk at the current offset. INVALID_PARAMETER stops the
      	 		// loop and marks the error as ignorable. NO_ERROR, ILLEGAL_OFFSET and END_OF_FILE
      	 		// append the returned data. Any other status stops the loop and keeps that status.
      	 		while (true) {
      	 			cmd = createReadBinaryCommand(offset, chunkSize);
      	 			res = _channel.sendCommandAPDU(cmd);
      	 			if (res == null) {
      	 				throw new ResponseCodeException(resources.getString("no_response")); // $NON-NLS-1$
      	 			}
      	 			err = res.sw();
      	           
      	 			// No more data to read.
      	 			if (err == INVALID_PARAMETER) {
      	 				ignoreErrorCode = true;
      	 				break;
      	 			} else if (err == NO_ERROR || err == ILLEGAL_OFFSET || err == END_OF_FILE) {
      	 				if (res.data() != null && res.data().length > 0) {
      	 					baos.write(res.data());
						
      	 					// a run of zero bytes marks the end of the data
      	 					if (ByteUtil.indexOf(res.data(), new byte[16]) >= 0) {
      	 						break;
      	 					}
      	 				}
				
      	 				// The offset advances by the requested chunk size, not by the number of
      	 				// bytes returned.
      	 				offset += chunkSize;
				
					
      	 				if (baos == null) {
      	 					break;
      	 				}
				
      	 				chunkSize = getMaximumChunkSize();	
      	 				// END_OF_FILE or ILLEGAL_OFFSET ends the read only after that chunk's data
      	 				// has been kept, and the status is treated as ignorable.
      	 				if (err == END_OF_FILE || err == ILLEGAL_OFFSET) {
      	 					log.debug("precisely when it means to ..."); // $NON-NLS-1$
      	 					ignoreErrorCode = true;
      	 					break;
      	 				}
      	 			} else {
      	 				break;
      	 			}
      	 		}
			
      	 		baos.flush();
      	 		baos.close();
      	 		readBytes = baos.toByteArray(); 
      	 	} catch (IOException e) {
      	 		// ignore
      	 	}

      	 	// Passes true as the repudiation argument, so only a certificate whose non-repudiation
      	 	// bit is set is returned.
      	 	return findCertificate(res, readBytes, ignoreErrorCode, true);
        }
            
        // delegate remaining cases
        return super.readSelectedFile(_channel, _offset, _length);
    }
    
    /**
     * Deliberately empty; file access goes through path selects and selectSubDirectory instead.
     */
    @Override
    protected void selectMasterFile(CardChannel _channel) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
       // no Master file supported
    }
    
    /** Selects a subdirectory on an opencard.core.CardChannel. */
    @Override
    protected void selectSubDirectory(CardChannel _channel, FileReference _directory)
        throws ResponseCodeException, InvalidCardChannelException, CardTerminalException
    {
    		// Selects the directory by name, meaning the AID string in the reference, and asks for
    		// FCI. The response is only logged, and only a missing response raises an exception.
    		CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_FILE_CONTROL_INFORMATION, _directory.reference, GENERAL_LC_UNUSED);
		log.debug("SELECT SUB DIR CMD : " +HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		// determine the return code(s)
		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response")); // $NON-NLS-1$
		}
		
		log.debug("SELECT SUB DIR RES : " +HexString.hexify(res.getBuffer(), false));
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
    protected boolean usesASN1HeaderWithSignHash() {
          return true; 
    }
	/**
	 * Layout: bytes 0–3 are 00 2A 9E 9A, byte 4 is the hash length, the hash starts at byte 5, and
	 * the last byte is a zero Le. A 20-byte hash yields 26 bytes, with 0x14 at byte 4 and 0x00 at
	 * byte 25. Unlike the sign command, a null hash throws NullPointerException when its length is
	 * read.
	 */
	@Override
	protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
		byte [] store = new byte[6 + _hashValue.length];
		store[0] = 0x00;
		store[1] = 0x2A;
		store[2] = (byte) 0x9E;
		store[3] = (byte) 0x9A;
		store[4] = (byte) ( _hashValue.length);
		System.arraycopy(_hashValue, 0, store, 5 , _hashValue.length);
		store[store.length-1] = 0x00;
		return new CommandAPDU(store);
	}

	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info)
	{
		// Offers SHA1 for every usage except ENC; ENC gets an empty list.
		List algorithmNames = new ArrayList();
		// only signature needs hash
		if (_info.getUsage() != OCFCertificateInfo.Usage.ENC)
			algorithmNames.add("SHA1");
		
		return algorithmNames;
	}
	
	/**
	 * Starts a search at every occurrence of 30 82, including occurrences inside earlier
	 * certificate bodies, since the scan resumes one byte past each hit. The first candidate that
	 * parses as X.509, carries a key-usage extension, and whose bit 1 (non-repudiation) equals
	 * repudiation is returned. If none qualifies, the ResultObject comes back with no result set
	 * by this method.
	 */
	public static ResultObject findCertificate(ResponseAPDU res, final byte[] readBytes,
			boolean ignoreErrorCode, boolean repudiation) {
				    	 		
		List<Integer> certPositionOffsetList = new ArrayList<Integer>();
		byte[] search = HexUtil.parse("3082"); /* 30 82 XX XX is the start of a ASN.1-Tag with 2 bytes for length */
		int index = 0;
		for (int boffset=0; (index = ByteUtil.indexOf(readBytes, search, boffset)) >= 0; ) {
			certPositionOffsetList.add(index);
			boffset = index + 1;
		}
		log.debug("certPositionOffsetList-Count: " + certPositionOffsetList.size());

		GovCS.ResultObject ro = new GovCS.ResultObject();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			byte[] certBytes = null;
			Certificate cert = null;
			// try to create certificate-object
			for (Integer certPositionOffset: certPositionOffsetList) {
				ByteArrayInputStream bis = new ByteArrayInputStream(readBytes);
				bis.skip(certPositionOffset);
				// The total length adds 4 header bytes to the length decoded at the candidate: if
				// the header is 30 82 03 10 and 784 is decoded, 788 bytes are taken. Candidates
				// that would run past readBytes are skipped.
				final int l = ASN1Util.getLength(bis).intValue() + 4 /* for tag and length bytes */;
				log.debug("l: " + l);
				if (certPositionOffset + l > readBytes.length)
					continue;
		  	 	certBytes = ByteUtil.subbytes(readBytes, certPositionOffset, certPositionOffset+l);
				try {
					cert = cf.generateCertificate(new ByteArrayInputStream(certBytes));
					log.debug("Cert: found");
				}
				catch (Exception e) {
					continue;
				}
				if (X509Certificate.class.isInstance(cert))
				{
					X509Certificate x509 = X509Certificate.class.cast(cert);
					if (x509.getKeyUsage() != null && x509.getKeyUsage()[1] == repudiation)
					{
						// With ignoreErrorCode set, the end-of-data status counts as success;
						// otherwise the last response's status word is kept.
						ro.setResultCode(ignoreErrorCode ? NO_ERROR : res.sw());
						ro.setResultData(certBytes);
						return ro;
					}
				}
			}
		}
		catch (Exception e) {
			// An exception outside the per-certificate parse, for example from the length
			// decoding, ends the whole search and leaves the result empty.
			log.fatal(e);
		}
		return ro;
		
    }
    


}
