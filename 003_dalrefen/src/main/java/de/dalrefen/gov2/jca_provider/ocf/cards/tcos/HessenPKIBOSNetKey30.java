/*
 * Lets the provider recognise one smart card variant derived from NetKey30 and map its PIN, keys
 * and certificate files into the provider's card object model. readIssuerFromATR probes the card
 * for two application DFs, selected by the names d2760001050001 and d2760001050002, and for a
 * record in file 5349. It returns a fixed issuer string only when that probe succeeds.
 * createCardInt then builds a tree: a master-file application holding up to three DF applications
 * and one shared PIN, tied together by fixed numeric IDs. createMSECommand and
 * getAvailableHashAlgorithmNames choose commands and digest lists by key reference, so the key
 * references set in the builder methods must stay in step with those checks.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardPerformanceSettings;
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
 * Overrides the issuer probe, the object tree, the MSE command construction and the digest list;
 * everything else is inherited from NetKey30.
 */
public class HessenPKIBOSNetKey30 extends NetKey30 {
    
    /**
     * Goes in front of the parent's display name, and the trailing space separates the two parts;
     * createCardInt also uses the combined name for the card object.
     */
    protected final static String TELESEC_HESSENPKI_NETKEY_30 = "HessenPKI (BOS) ";
    private static final Log LOG = LogFactory.getLog(HessenPKIBOSNetKey30.class);
    
    @Override
    public String getDisplayName() {
        return TELESEC_HESSENPKI_NETKEY_30 + super.getDisplayName();
    }
    
    
    
    /**
     * Returned as-is by readIssuerFromATR when the probe succeeds; it is a hex-formatted string
     * that is never parsed here.
     */
    final static String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 73 30";
    
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        String issuer = super.simpleReadIssuerFromATR(_channel);
        
        // Any exception in the probe, including the CardTerminalException thrown when a DF is
        // missing, reaches the outer catch and sets issuer to null. A card lacking either DF is
        // therefore reported as not matching instead of failing.
        try {
            
            // select HessenPKI BOS
            try {
                // A status word other than NO_ERROR means the card lacks this DF. Other exceptions
                // are turned into CardTerminalException, and both kinds end in the outer catch.
                CommandAPDU cmd = APDUCommands.createSelectCommand(
                        SELECT_P1_VIA_FILENAME,
                        SELECT_P2_NONE_REPLY,
                        HexUtil.parse("d2760001050001"), GENERAL_LC_UNUSED);
                LOG.debug("SELECT AID CMD : "+HexString.hexify(cmd.getBuffer(), false));
                ResponseAPDU res = _channel.sendCommandAPDU(cmd);
                LOG.debug("SELECT AID RESP : "+HexString.hexify(res.getBuffer(), false));
                
                if (res.sw()!= NO_ERROR) {
                    throw new CardTerminalException("no HessenPKI BOS");
                }
                
            } catch(CardTerminalException ex){
                throw ex;
            } catch(Exception e){
                throw new CardTerminalException("no HessenPKI BOS");
            }
                
            // The second DF must also answer with NO_ERROR. createCardInt builds an application
            // for each of these two DFs.
            try {
                CommandAPDU cmd = APDUCommands.createSelectCommand(
                    SELECT_P1_VIA_FILENAME,
                    SELECT_P2_NONE_REPLY,
                    HexUtil.parse("d2760001050002"), GENERAL_LC_UNUSED);
                LOG.debug("SELECT AID CMD : "+HexString.hexify(cmd.getBuffer(), false));
                ResponseAPDU res = _channel.sendCommandAPDU(cmd);
                LOG.debug("SELECT AID RESP : "+HexString.hexify(res.getBuffer(), false));
                
                if (res.sw()!= NO_ERROR) {
                    throw new CardTerminalException("no HessenPKI BOS");
                }
                
            } catch(CardTerminalException ex){
                throw ex;
            } catch(Exception e){
                throw new CardTerminalException("no HessenPKI BOS");
            }
            // Selecting by name first makes child file 5349 resolve inside DF d27600006601, and
            // record 1 is then read from that file.
            super.selectFile(_channel, new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"));
            super.selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "5349"));
            ResponseAPDU response = super.readRecord(_channel,1);
                
            byte[] data = response.data();
            // Null is chosen here only when the status is an error and a non-null record is also
            // shorter than 14 bytes. Any other null or short data reaches arraycopy, and its
            // exception also ends as null in the outer catch. Example: status OK with 10 bytes
            // gives a source index of -4, so arraycopy throws.
            if (response.sw() != NO_ERROR &&(data != null && data.length < 14)){
                issuer = null;
            } else {
                // the issuer is recognised when the last 14 bytes of the record are not all zero
                byte[] tail = new byte[14];
                // Copies the final 14 bytes; for example a 20-byte record yields bytes 6 to 19.
                System.arraycopy(data, data.length-14, tail, 0, 14);
                byte[] compare = new byte[14];
                // Java zero-fills compare, so it serves as the all-zero reference for the
                // comparison.
                if (!Arrays.equals(tail, compare)) {
                    issuer = EF_GDO_ISSUER_CONSTANT;
                } else {
                    issuer = null; 
                }
            }
            
            
            
        } catch(Exception e) {
            issuer = null;
        } finally {
            try{
                // The finally block returns the channel to the master file on every path, so later
                // commands start from a known selection. A failure here is dropped so it cannot
                // replace the issuer already computed.
                super.selectMasterFile(_channel);
            } catch (Exception e){
                // IGNORE
            }
        }
        return issuer;
    }

    /**
     * Card-side PIN reference handed to CardPinImpl; it is separate from the object-model ID
     * below.
     */
    private static final byte GLOBAL_PINID = (byte)0;
    /**
     * Object-model ID of the single PIN; each builder receives it as idOfPinCH and gives it to
     * every key it creates.
     */
    private static final long GLOBAL_PIN_ID = 2000001;
    
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        try {
        // Only the card ID is new per call; all other IDs in this tree are fixed constants, so
        // objects of different cards differ by idOfCard.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        
            long idOfPin01 = GLOBAL_PIN_ID;
            long idOfMFApplication = 1000000;
            
            // The first builder returns null when its property is off, while the other two always
            // return an application.
            CardApplication application02 = createEncDecAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);
            CardApplication application03 = createHessenPKIEncDecApp02(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);
            CardApplication application04 = createHessenPKIEncDecApp01(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);
            
            // The PIN and the MF application are both anchored at 3f00, which serves as both
            // directory and file reference. The PIN's ID array lists 4000006 to 4000010, the IDs
            // of every key the three builders create, including the two that exist only when the
            // signature-key property is set.
            FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
            FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
            
            
            /* 
             * ### GLOBAL PIN 
             */
            
            CardPin pin01 = new CardPinImpl(
                    Disposeable.NO_LOCK,
                    "Globale PIN",
                    idOfPin01,
                    CardPin.CardPinTypeEnum.PIN.getType(),
                    fileEntryMF, 
                    idOfCard, 
                    idOfMFApplication, 
                    terminal.getID(), 
                    slotID,
                    this,
                    CardObjectRegistryImpl.getInstance(),
                    GLOBAL_PINID,
                    new long[]{4000006L,
                               4000007L,
                               4000008L,
                               4000009L,
                               4000010L });

            
            // Only non-null applications are added. The PIN sits at MF level beside the DF
            // applications, not inside any of them.
            CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
            if (application02 != null) {
                mfManager.putApplication(application02);
            }
            if (application03 != null) {
                mfManager.putApplication(application03);
            }
            if (application04 != null) {
                mfManager.putApplication(application04);
            }

            mfManager.putPin(pin01);
            
            // The MF application passes idOfMFApplication as both its own ID and its parent ID.
            CardApplication mfApplication = new CardApplicationImpl(
                    "MF",
                    idOfMFApplication, 
                    CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), 
                    fileEntryMF, 
                    mfManager, 
                    idOfCard, 
                    idOfMFApplication,
                    terminal.getID(), 
                    slotID,
                    this,
                    CardObjectRegistryImpl.getInstance());
            // The card name is the display name, a dash and the card ID; for example, card ID 7
            // gives a name ending in "-7".
            Card card = new CardImpl(
                    getDisplayName() + "-"
                            + String.valueOf(idOfCard), 
                    idOfCard,
                    getCardTypeEnum().getType(),
                    super.getCard(),
                    mfApplication,
                    terminal.getID(), 
                    slotID,
                    this,
                    CardObjectRegistryImpl.getInstance());
            return card;
        } catch (Exception e) {
            // A failure while building is logged and null is returned instead of a partial card,
            // so callers must handle null.
            LOG.fatal("building card structure failed", e);
            return null;
        }
    }

    @Override
    protected Card.CardTypeEnum getCardTypeEnum(){
        // Reports the parent's card type value, so code that switches on the type treats this card
        // like NetKey30.
        return Card.CardTypeEnum.TELESEC_NETKEY30;
    }
    
    
    /**
     * Returns null when the TeleSecNetKey30HessenPKISignatureKey property is off. Otherwise it
     * builds the application for DF d2760000030102, whose entry points at child file c000.
     */
    private CardApplication createEncDecAutApp(Terminal _terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH){
        
        if (!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30HessenPKISignatureKey")) {
            return null;
        }

        // Key IDs 4000006 and 4000007 match the PIN's ID list. Each key names its certificate file
        // through idOfFile, and each file names its key back through idOfKey.
        long idOfDF = 1000002;
        long idOfKey05 = 4000006;
        long idOfKey06 = 4000007;
        long idOfFile05 = 3000006;
        long idOfFile06 = 3000007;
        
        
        
        FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760000030102");
        FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);
        
        CardObjectManager manager = new CardObjectManagerImpl(idOfDF);
        
        // The application types are merged as bit flags: encryption, decryption, authentication
        // and signature.
        CardApplication application = new CardApplicationImpl("d2760000030102", idOfDF, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(), CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(), CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()
                }), fileEntry01
                ,manager
                , idOfCard, idOfMFApplication, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // Keys and certificate files are added under the same property that gates the whole
        // method.
        if (CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30HessenPKISignatureKey")) {
            // Key reference 00 with its certificate in 4331; its types are merged as signature and
            // qualified signature.
            KeyID k05 = new KeyID("00");
            FileReference fileRef05 = new FileReference(SELECT_P1_CHILD_FILE, "4331");
            FileEntry fileEntry05 = new FileEntry(dirRef, fileRef05);
            OCFCertificateInfo info05 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile05, idOfKey05, OCFCertificateInfo.ChainEntry.USER, null, null);
            CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "HessenPKI-Signatur-Zertifikat", idOfFile05, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05, idOfCard, idOfDF, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey05);
            CardKey key05 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKISignatureKey", idOfKey05, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.SIGNATURE.getType(), CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()}), fileEntry05, idOfCard, idOfDF, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info05, idOfFile05, idOfPinCH, k05);
    
            FileReference fileRef06 = new FileReference(SELECT_P1_CHILD_FILE, "43b1");
            FileEntry fileEntry06 = new FileEntry(dirRef, fileRef06);

            OCFCertificateInfo info06 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile06, idOfKey06, OCFCertificateInfo.ChainEntry.USER, null, null);
            CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "HessenPKI-Authentisierungs-Zertifikat", idOfFile06, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry06, idOfCard, idOfDF, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey06);
            // Key reference 81 with its certificate in 43b1, marked for authentication only.
            KeyID k06 = new KeyID("81");
            CardKey key06 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKIAuthenticationKey", idOfKey06, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()}), fileEntry06, idOfCard, idOfDF, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info06, idOfFile06, idOfPinCH, k06);
            
            application.putFile(file05);
            application.putFile(file06);
            application.putKey(key05);
            application.putKey(key06);
        }
        return application;
    }

    
    /**
     * Key reference used by the decryption key in both DFs built below;
     * getAvailableHashAlgorithmNames returns an empty list for it.
     */
    private final String HESSEN_PKI_KEYID = "83";
    
    /**
     * Builds DF d2760001050002 with two decryption keys: reference 83 with its certificate in
     * 4352, and reference 84 with its certificate in 4353. Only reference 84 passes the check in
     * createMSECommand's default branch.
     */
    private CardApplication createHessenPKIEncDecApp02(
            Terminal _terminal,
            int slotID,
            long idOfCard,
            long idOfMFApplication,
            long idOfPinCH) {
        
        long idOfDF = 1000004;
        long idOfKey08 = 4000008;
        long idOfKey09 = 4000009;
        long idOfFile08 = 3000008;
        long idOfFile09 = 3000009;
        
        KeyID k08 = new KeyID(HESSEN_PKI_KEYID);
        
        // The application's own file entry is the first certificate file, 4352, inside this DF.
        FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760001050002");
        FileReference fileRef08 = new FileReference(SELECT_P1_CHILD_FILE, "4352");
        FileEntry fileEntry08 = new FileEntry(dirRef, fileRef08);
        
        CardObjectManager manager = new CardObjectManagerImpl(idOfDF);
        
        CardApplication application = new CardApplicationImpl("d2760001050002", idOfDF, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()
                }), fileEntry08
                ,manager
                , idOfCard, idOfMFApplication, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        OCFCertificateInfo info08 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile08, idOfKey08, OCFCertificateInfo.ChainEntry.USER, null, null);
        CardFile file08 = new CardFileImpl(Disposeable.NO_LOCK, "HessenPKI-Verschlüsselungs-Zertifikat2", idOfFile08, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry08, idOfCard, idOfDF, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),  idOfKey08);
        CardKey key08 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKIDecrpytionKey2", idOfKey08, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType()}), fileEntry08, idOfCard, idOfDF, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info08, idOfFile08, idOfPinCH, k08);
        
        KeyID k09 = new KeyID("84");
        FileReference fileRef09 = new FileReference(SELECT_P1_CHILD_FILE, "4353");
        FileEntry fileEntry09 = new FileEntry(dirRef, fileRef09);
        OCFCertificateInfo info09 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile09, idOfKey09, OCFCertificateInfo.ChainEntry.USER, null, null);
        CardFile file09 = new CardFileImpl(Disposeable.NO_LOCK, "HessenPKI-Verschlüsselungs-Zertifikat3", idOfFile09, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry09, idOfCard, idOfDF, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey09);
        CardKey key09 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKIDecrpytionKey3", idOfKey09, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType()}), fileEntry09, idOfCard, idOfDF, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info09, idOfFile09, idOfPinCH, k09);

        application.putFile(file08);
        application.putFile(file09);
        application.putKey(key08);
        application.putKey(key09);
        
        return application;
    }
    
    /**
     * Builds DF d2760001050001 with one key, reference 83, certificate 4352. That matches the
     * reference and FID used in createHessenPKIEncDecApp02, but the keys are told apart by their
     * DF reference and by IDs 1000005, 4000010 and 3000010.
     */
    private CardApplication createHessenPKIEncDecApp01(
            Terminal _terminal,
            int slotID,
            long idOfCard,
            long idOfMFApplication,
            long idOfPinCH) { 
        
        long idOfDF = 1000005;
        long idOfKey10 = 4000010;
        long idOfFile10 = 3000010;
        
        KeyID k10 = new KeyID(HESSEN_PKI_KEYID);
        
        FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760001050001");
        FileReference fileRef10 = new FileReference(SELECT_P1_CHILD_FILE, "4352");
        FileEntry fileEntry10 = new FileEntry(dirRef, fileRef10);
        
        CardObjectManager manager = new CardObjectManagerImpl(idOfDF);
        
        CardApplication application = new CardApplicationImpl("d2760001050001", idOfDF, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()
                }), fileEntry10
                ,manager
                , idOfCard, idOfMFApplication, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        OCFCertificateInfo info10 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile10, idOfKey10, OCFCertificateInfo.ChainEntry.USER, null, null);
        CardFile file10 = new CardFileImpl(Disposeable.NO_LOCK, "HessenPKI-Verschlüsselungs-Zertifikat1", idOfFile10, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry10, idOfCard, idOfDF, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),  idOfKey10);
        CardKey key10 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKIDecrpytionKey1", idOfKey10, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType()}), fileEntry10, idOfCard, idOfDF, _terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info10, idOfFile10, idOfPinCH, k10);
        
        application.putFile(file10);
        application.putKey(key10);
        
        return application;
    }
    
    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
        // Returns an empty array, so this class reports no certificate information through this
        // method.
        return new OCFCertificateInfo[] {};
    }

    /**
     * Builds the MSE data as tag 0x84, the key length, then the key bytes; for example, key 83
     * gives 84 01 83. P1 and P2 are the constants as named. No restore command is sent first.
     */
    public static CommandAPDU createMSEforDecryptionInt(byte[]_keyID) {
        
        int index = 0;
        
        byte[] data = new byte[2 + _keyID.length];
        data[index++] = (byte) 0x84;
        // The length is cast to a byte, so the key reference must be shorter than 256 bytes to be
        // encoded correctly.
        data[index++] = (byte) _keyID.length;
        java.lang.System.arraycopy(_keyID, 0, data, 2, _keyID.length);
        index += _keyID.length;


        return APDUCommands.createManageSecurityEnvironmentCommand(
                        MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel,
            OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {
        // SE_DECRYPT returns the plain key-reference command without touching the card. The two
        // other branches first send a restore command over the channel.
        switch(_type){
            case SE_DECRYPT:
                return createMSEforDecryptionInt(_info.getKeyID().getID());
            case SE_AUTHENTIFY: 
                CommandAPDU cmd = null;
                ResponseAPDU res = null;
                
                // An ISO 7816-4 MANAGE SECURITY ENVIRONMENT (INS 22) with P1 F3, the restore form,
                // and P2 01 as the environment number. Only a null response raises an exception;
                // the status word is logged but not checked.
                cmd = new CommandAPDU(HexString.parseHexString("0022f301"));
                LOG.debug("RESET MSE CMD : "+HexString.hexify(cmd.getBuffer(), false));
                res = _channel.sendCommandAPDU(cmd);
                if(res == null)
                    throw new ResponseCodeException(resources.getString("no_response"));
                LOG.debug("RESET MSE RES : "+HexString.hexify(res.getBuffer(), false));
                
                byte[] keyID = _info.getKeyID().getID();

                // The layout is 84, length, key, then 80 01 0A: five fixed bytes plus the key.
                // Example: key 81 gives 84 01 81 80 01 0A, six bytes.
                byte[] data = new byte[5 + keyID.length];
                int index = 0;
                data[index++] = (byte) 0x84;
                data[index++] = (byte) keyID.length;
                System.arraycopy(keyID, 0, data, 2, keyID.length);
                index += keyID.length;
                data[index++] = (byte) 0x80;
                data[index++] = (byte) 0x01;
                data[index++] = (byte) 0xA;
                
                return APDUCommands.createManageSecurityEnvironmentCommand(
                        MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
            default:
                // Only key reference 84 is handled here. Any other key returns null before any
                // command is sent to the card.
                if (!Arrays.equals(_info.getKeyID().id, HexString.parseHexString("84"))) {
                    return null;
                }
                // The variables declared in the SE_AUTHENTIFY case stay in scope for the whole
                // switch block but are unassigned when control jumps here. That is why they are
                // assigned again rather than declared again.
                cmd = null;
                res = null;
                
                cmd = new CommandAPDU(HexString.parseHexString("0022f301"));
                LOG.debug("RESET MSE CMD : "+HexString.hexify(cmd.getBuffer(), false));
                res = _channel.sendCommandAPDU(cmd);
                if(res == null)
                    throw new ResponseCodeException(resources.getString("no_response"));
                LOG.debug("RESET MSE RES : "+HexString.hexify(res.getBuffer(), false));
                
                keyID = _info.getKeyID().getID();

                data = new byte[5 + keyID.length];
                index = 0;
                data[index++] = (byte) 0x84;
                data[index++] = (byte) keyID.length;
                System.arraycopy(keyID, 0, data, 2, keyID.length);
                index += keyID.length;
                data[index++] = (byte) 0x80;
                data[index++] = (byte) 0x01;
                // Same layout as the authentication branch, but the trailing value is 0x02. The P2
                // constant is the one named for computing a digital signature.
                data[index++] = (byte) 0x02;
                
                return APDUCommands.createManageSecurityEnvironmentCommand(
                        MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
            }
    }


    /**
       * Kompatibilitätsmode zu anderen Karten, nur für Signaturschlüssel
       */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
      // A key whose ID hexifies to "83", which is both decryption keys, gets an empty list. Every
      // other key gets the six names below in this order.
      List<String> c =  new ArrayList<String>();
      if ("83".equals(HexString.hexify(_info.getKeyID().id))) {
          return c;
      }
      c.add("SHA1");
      c.add("RIPEMD160");
      c.add("SHA224");
      c.add("SHA384");
      c.add("SHA512");
      c.add("SHA256");
      
      return c;
    }
    
}
