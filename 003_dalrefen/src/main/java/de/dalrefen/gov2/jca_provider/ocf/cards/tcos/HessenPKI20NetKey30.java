/*
 * Extends the NetKey30 card class for cards that carry two extra applications under the AIDs
 * d2760001050001 and d2760001050002. readIssuerFromATR probes those AIDs and then one record, and
 * returns either a fixed issuer string or null. createCardInt builds the object tree: an MF
 * application that holds one global PIN and up to three sub-applications, each with its
 * certificate files and keys. Every object ID except the card ID is a fixed number, and the PIN's
 * list of key IDs 4000006 to 4000010 has to match the keys that the three builder methods create.
 * createMSECommand and getAvailableHashAlgorithmNames pick, per key reference, which
 * security-environment data to send and which hash names to offer.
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
 * Holds no per-instance state except the key-reference constant HESSEN_PKI_KEYID; all
 * card-specific behaviour lives in the overrides and builders below.
 */
public class HessenPKI20NetKey30 extends NetKey30 {

    public HessenPKI20NetKey30() {
        super();
    }

    /**
     * Put in front of the base class display name, so both getDisplayName and the card name built
     * in createCardInt begin with it.
     */
    protected static final String TELESEC_HESSENPKI_NETKEY_30 = "HessenPKI (2.0) ";

    private static final Log LOG = LogFactory.getLog(HessenPKI20NetKey30.class);
    /**
     * Returned by readIssuerFromATR as the issuer only when the probe succeeds and the record tail
     * is not all zero.
     */
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 73 30";
    /**
     * Card-side PIN reference given to the global PIN object. It is separate from GLOBAL_PIN_ID,
     * the object ID that the certificate infos and keys use to point at that PIN.
     */
    private static final byte GLOBAL_PINID = 0;
    private static final long GLOBAL_PIN_ID = 2000001L;

    /*
     * (non-Javadoc)
     *
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.cards.tcos.NetKey30#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return TELESEC_HESSENPKI_NETKEY_30 + super.getDisplayName();
    }

    /**
     * Any failure in the probe ends as a null issuer, whether it is a wrong status word, an
     * exception from the channel or a short record. The steps must run in this order because each
     * select changes the card's current file.
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        String issuer = super.simpleReadIssuerFromATR(_channel);
        CommandAPDU cmd;
        ResponseAPDU res;
        /*
         // a HessenPKI 2.0 card must reject the first AID and accept the second one
         */
        try {
            // Both inner blocks pass CardTerminalException through and wrap any other exception in
            // one. The outer catch then turns it into a null issuer.
            try {
                cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY,
                        HexUtil.parse("d2760001050001"), GENERAL_LC_UNUSED);
                LOG.debug("SELECT AID CMD : " + HexString.hexify(cmd.getBuffer(), false));

                res = _channel.sendCommandAPDU(cmd);
                LOG.debug("SELECT AID RESP : " + HexString.hexify(res.getBuffer(), false));

                // A success status means the card accepted the first AID, so the probe stops with
                // null.
                if (res.sw() == NO_ERROR) {
                    throw new CardTerminalException("no HessenPKI 2.0");
                }

            } catch (CardTerminalException e) {
                throw e;
            } catch (Exception e) {
                throw new CardTerminalException("no HessenPKI 2.0");
            }

            try {
                cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY,
                        HexUtil.parse("d2760001050002"), GENERAL_LC_UNUSED);
                LOG.debug("SELECT AID CMD : " + HexString.hexify(cmd.getBuffer(), false));

                res = _channel.sendCommandAPDU(cmd);
                LOG.debug("SELECT AID RESP : " + HexString.hexify(res.getBuffer(), false));

                // Any status other than success on the second AID also ends the probe with null.
                if (res.sw() != NO_ERROR) {
                    throw new CardTerminalException("no HessenPKI 2.0");

                }

            } catch (CardTerminalException e) {
                throw e;
            } catch (Exception e) {
                throw new CardTerminalException("no HessenPKI 2.0");
            }

            // The DF is selected by name before the child EF 5349. The child select uses the
            // child-file mode, so it depends on that DF already being current.
            super.selectFile(_channel, new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"));
            super.selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "5349"));

            ResponseAPDU response = super.readRecord(_channel, 1);
            byte[] data = response.data();
            // The tail is checked if the status is success or if at least 14 bytes came back. With
            // a success status but fewer than 14 bytes (or no data), the copy below throws and the
            // outer catch returns null.
            if ((response.sw() == NO_ERROR) || ((data != null) && (data.length >= 14))) {
                // the last 14 bytes of the record must not be all zero
                byte[] tail = new byte[14];
                System.arraycopy(data, data.length - 14, tail, 0, 14);
                byte[] compare = new byte[14];
                // compare is a new array of 14 zero bytes, so equality means the tail is all zero.
                // Example: for a 20-byte record, bytes 6 to 19 are copied and compared.
                if (Arrays.equals(tail, compare)) {
                    issuer = null;
                } else {
                    issuer = EF_GDO_ISSUER_CONSTANT;
                }
            } else {
                issuer = null;
            }
        } catch (Exception e) {
            issuer = null;
        } finally {
            try {
                // Runs on every path, including after a rejected probe, so when the select
                // succeeds the card is left at the master file for the next caller.
                super.selectMasterFile(_channel);
            } catch (Exception e) {
                /*
                 // this can't be an error, if issuer == null,
                 // selecting the masterfile might not be possible
                 */
            }
        }
        return issuer;
    }

    /**
     * Builds the three sub-applications, then the PIN at the MF, then the manager that holds them,
     * then the MF application and finally the card. Any exception is logged and gives null, never
     * a thrown exception.
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {

        try {

           // Only the card ID comes from the registry. The MF, PIN, application, file and key IDs
           // are fixed, so every card built here reuses the same numbers under its own card ID.
           long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
           long idOfPin01 = GLOBAL_PIN_ID;
           long idOfMFApplication = 1000000L;
           
           // Returns null when its boolean setting is off. The null checks below then leave it out
           // of the MF manager, so the MF holds only two applications.
           CardApplication application02 = createEncDecAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01); 

           CardApplication application03 = createHessenPKIEncDecApp02(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);
           CardApplication application04 = createHessenPKIEncDecApp01(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);
          
           FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
           FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
           byte pinID01 = GLOBAL_PINID;

           // The PIN sits at the MF, so it covers the applications below it. Its ID list holds the
           // key IDs 4000006 to 4000010 of the three applications.
           CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Globale PIN", idOfPin01,
                   CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication,
                   terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
                   pinID01, new long[]{4000006L, 4000007L, 4000008L, 4000009L, 4000010L});
           
           CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
           if (application02 != null){
               mfManager.putApplication(application02);
           }
           if (application03 != null){
               mfManager.putApplication(application03);
           }
           if (application04 != null){
               mfManager.putApplication(application04);
           }

           
           // The PIN goes into the same manager as the applications, and that manager is what the
           // MF application receives below.
           mfManager.putPin(pin01);
           // The MF application passes idOfMFApplication both as its own ID and as its parent ID,
           // where the sub-applications pass it only as the parent.
           CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
                   CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                   fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(),
                   slotID, this,
                   CardObjectRegistryImpl.getInstance());

           // The card name is the display name, a dash and the registry card ID. For example, card
           // ID 7 gives the display name followed by -7.
           Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard),
                   idOfCard, getCardTypeEnum().getType(), super.getCard(),
                   mfApplication, terminal.getID(), slotID, this,
                   CardObjectRegistryImpl.getInstance());

           return card;
       } catch (Exception e) {
           // Logging at fatal level and returning null is the only failure signal; callers receive
           // no exception.
           LOG.fatal("building card structure failed", e);
       }

       return null;

    }

    /**
     * The enum value is TELESEC_NETKEY30; the prefixed display name is what carries this variant's
     * label.
     */
    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.TELESEC_NETKEY30;
    }

  
    /**
     * Builds the application under DF d2760000030102, or returns null when the boolean setting is
     * false. The application's own file entry points at EF c000 in that DF, and it holds key
     * reference 00 with certificate EF 4331 and key reference 81 with certificate EF 43b1.
     */
    private CardApplication createEncDecAutApp(Terminal terminal, int slotID,
           long idOfCard, long idOfMFApplication, long idOfPinCH) {

       long idOfApplication =  1000002L;

       long idOfFile05 = 3000006L;
       long idOfFile06 = 3000007L;

       long idOfKey05 = 4000006L;
       long idOfKey06 = 4000007L;

       // With the setting off no application object is made at all, so key IDs 4000006 and 4000007
       // on the PIN's list have no matching key.
       if(!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30HessenPKISignatureKey")){
           return null;
       }
           
       FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760000030102");

       FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
       FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);
       CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

       CardApplication application = new CardApplicationImpl("d2760000030102", idOfApplication,
               TypedType.TypedTypeEnum.BIT
               .combineTypes(new Type[]{
                   CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
                   CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
                   CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
                   CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}),
               fileEntry01, manager, idOfCard,
               idOfMFApplication, terminal.getID(), slotID,
               this,
               CardObjectRegistryImpl.getInstance());

       if(CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30HessenPKISignatureKey")){
           /*
            //		=============   Signature Key / Certificate =============
            */
           KeyID k05 = new KeyID("00");
           // Key reference 00 and its certificate share one file entry for EF 4331. The key is
           // typed as both signature and qualified signature.
           FileReference fileRef05 = new FileReference(SELECT_P1_CHILD_FILE, "4331");
           FileEntry fileEntry05 = new FileEntry(dirRef, fileRef05);
           OCFCertificateInfo info05 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile05,
                   idOfKey05, OCFCertificateInfo.ChainEntry.USER, null, null);
           CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "HessenPKI-Signatur-Zertifikat", idOfFile05,
                   CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                   fileEntry05, idOfCard, idOfApplication, terminal.getID(), slotID,
                   this, CardObjectRegistryImpl.getInstance(), idOfKey05);

           CardKey key05 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKISignatureKey", idOfKey05,
                   TypedType.TypedTypeEnum.BIT
                   .combineTypes(
                   new Type[]{
                       CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                       CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()
                   }),
                   fileEntry05, idOfCard, idOfApplication, terminal.getID(), slotID,
                   this, CardObjectRegistryImpl.getInstance(),
                   info05, idOfFile05, idOfPinCH, k05);

           /*
            //	=============   Authentication Key / Certificate =============
            */
           FileReference fileRef06 = new FileReference(SELECT_P1_CHILD_FILE, "43b1");
           FileEntry fileEntry06 = new FileEntry(dirRef, fileRef06);

           OCFCertificateInfo info06 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile06,
                   idOfKey06, OCFCertificateInfo.ChainEntry.USER, null, null);
           CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "HessenPKI-Authentisierungs-Zertifikat", idOfFile06,
                   CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                   fileEntry06, idOfCard, idOfApplication, terminal.getID(), slotID,
                   this, CardObjectRegistryImpl.getInstance(), idOfKey06);

           // If this key reaches createMSECommand with ID 81 for SE_AUTHENTIFY, the data built is
           // 84 01 81 80 01 0a.
           KeyID k06 = new KeyID("81");
           CardKey key06 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKIAuthenticationKey", idOfKey06,
                   TypedType.TypedTypeEnum.BIT
                   .combineTypes(
                   new Type[]{
                       CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()
                   }),
                   fileEntry06, idOfCard, idOfApplication, terminal.getID(), slotID,
                   this, CardObjectRegistryImpl.getInstance(), info06, idOfFile06, idOfPinCH, k06);

           // putFile and putKey register the objects with the application. The key objects refer
           // to their certificate file and PIN only through the long IDs passed to them.
           application.putFile(file05);
           application.putFile(file06);

           application.putKey(key05);
           application.putKey(key06);
       }
       return application;
   }
   
   /**
    * Key reference used by the first key of both encryption applications.
    * getAvailableHashAlgorithmNames returns an empty list for a key whose ID hexifies to this
    * value.
    */
   private final String HESSEN_PKI_KEYID = "83";
       
   /**
    * Builds the application under DF d2760001050002, the AID the probe requires to select. It
    * holds two decryption and encryption keys: reference 83 with certificate EF 4352 and reference
    * 84 with certificate EF 4353.
    */
   private CardApplication createHessenPKIEncDecApp02(Terminal terminal, int slotID,
           long idOfCard, long idOfMFApplication, long idOfPinCH) {

       long idOfApplication =  1000004L;

       long idOfFile08 = 3000008L;
       long idOfFile09 = 3000009L;

       long idOfKey08 = 4000008L;
       long idOfKey09 = 4000009L;

       KeyID k08 = new KeyID(HESSEN_PKI_KEYID);
       FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760001050002");

       FileReference fileRef08 = new FileReference(SELECT_P1_CHILD_FILE, "4352");
       FileEntry fileEntry08 = new FileEntry(dirRef, fileRef08);
       CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

       CardApplication application = new CardApplicationImpl("d2760001050002", idOfApplication,
               TypedType.TypedTypeEnum.BIT
               .combineTypes(new Type[]{
                   CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
                   CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()}),
               fileEntry08, manager, idOfCard,
               idOfMFApplication, terminal.getID(), slotID,
               this,
               CardObjectRegistryImpl.getInstance());

           /*
            //		=============   Encryption Key / Certificate =============
            */
           OCFCertificateInfo info08 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile08,
                   idOfKey08, OCFCertificateInfo.ChainEntry.USER, null, null);
           CardFile file08 = new CardFileImpl(Disposeable.NO_LOCK, "HessenPKI-Verschlüsselungs-Zertifikat2", idOfFile08,
                   CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                   fileEntry08, idOfCard, idOfApplication, terminal.getID(), slotID,
                   this, CardObjectRegistryImpl.getInstance(), idOfKey08);
           CardKey key08 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKIDecrpytionKey2", idOfKey08,
                   TypedType.TypedTypeEnum.BIT
                   .combineTypes(
                   new Type[]{
                       CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                       CardKey.CardKeyTypeEnum.ENCRYPTION.getType()
                   }),
                   fileEntry08, idOfCard, idOfApplication, terminal.getID(), slotID,
                   this, CardObjectRegistryImpl.getInstance(), info08, idOfFile08, idOfPinCH, k08);

           // Reference 84 is the only key ID for which the default case of createMSECommand
           // returns a command instead of null.
           KeyID k09 = new KeyID("84");
           FileReference fileRef09 = new FileReference(SELECT_P1_CHILD_FILE, "4353");
           FileEntry fileEntry09 = new FileEntry(dirRef, fileRef09);

           OCFCertificateInfo info09 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile09,
                   idOfKey09, OCFCertificateInfo.ChainEntry.USER, null, null);
           CardFile file09 = new CardFileImpl(Disposeable.NO_LOCK, "HessenPKI-Verschlüsselungs-Zertifikat3", idOfFile09,
                   CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                   fileEntry09, idOfCard, idOfApplication, terminal.getID(), slotID,
                   this, CardObjectRegistryImpl.getInstance(), idOfKey09);
           CardKey key09 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKIDecrpytionKey3", idOfKey09,
                   TypedType.TypedTypeEnum.BIT
                   .combineTypes(
                   new Type[]{
                       CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                       CardKey.CardKeyTypeEnum.ENCRYPTION.getType()
                   }),
                   fileEntry09, idOfCard, idOfApplication, terminal.getID(), slotID,
                   this, CardObjectRegistryImpl.getInstance(), info09, idOfFile09, idOfPinCH, k09);

           application.putFile(file08);
           application.putFile(file09);

           application.putKey(key08);
           application.putKey(key09);
           return application;
   }

   /**
    * Builds the application under DF d2760001050001, the AID the probe requires the card to
    * reject. It holds one key with reference 83 and its certificate in EF 4352, which has the same
    * EF ID as in the other encryption application; the DF in its file entry is what tells the two
    * apart.
    */
   private CardApplication createHessenPKIEncDecApp01(Terminal terminal, int slotID,
           long idOfCard, long idOfMFApplication, long idOfPinCH) {

       long idOfApplication =  1000005L;

       long idOfFile10 = 3000010L;

       long idOfKey10 = 4000010L;

       KeyID k10 = new KeyID(HESSEN_PKI_KEYID);
       FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760001050001");

       FileReference fileRef10 = new FileReference(SELECT_P1_CHILD_FILE, "4352");
       FileEntry fileEntry10 = new FileEntry(dirRef, fileRef10);
       CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

       CardApplication application = new CardApplicationImpl("d2760001050001", idOfApplication,
               TypedType.TypedTypeEnum.BIT
               .combineTypes(new Type[]{
                   CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
                   CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()}),
               fileEntry10, manager, idOfCard,
               idOfMFApplication, terminal.getID(), slotID,
               this,
               CardObjectRegistryImpl.getInstance());

           /*
            //		=============   Encryption Key / Certificate =============
            */
           OCFCertificateInfo info10 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile10,
                   idOfKey10, OCFCertificateInfo.ChainEntry.USER, null, null);
           CardFile file10 = new CardFileImpl(Disposeable.NO_LOCK, "HessenPKI-Verschlüsselungs-Zertifikat1", idOfFile10,
                   CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                   fileEntry10, idOfCard, idOfApplication, terminal.getID(), slotID,
                   this, CardObjectRegistryImpl.getInstance(), idOfKey10);
           CardKey key10 = new CardKeyImpl(Disposeable.NO_LOCK, "HessenPKIDecrpytionKey1", idOfKey10,
                   TypedType.TypedTypeEnum.BIT
                   .combineTypes(
                   new Type[]{
                       CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                       CardKey.CardKeyTypeEnum.ENCRYPTION.getType()
                   }),
                   fileEntry10, idOfCard, idOfApplication, terminal.getID(), slotID,
                   this, CardObjectRegistryImpl.getInstance(), info10, idOfFile10, idOfPinCH, k10);

           application.putFile(file10);

           application.putKey(key10);
           return application;
   }
   
  
   
	/**
	 * Returns an empty array; the certificate infos of this card are created inside the three
	 * application builders instead.
	 */
	@Override
	public OCFCertificateInfo[] createCertificateInfos() {
		return new OCFCertificateInfo[0];
	}
	
	/**
	 * Builds the decryption MSE data: tag 80 with the single byte 1d, then tag 84 with the key ID,
	 * so the array is 5 bytes plus the key ID length. Example: key ID {83} gives 80 01 1d 84 01
	 * 83. This method is static and never uses a channel, unlike the other cases of
	 * createMSECommand.
	 */
	public static CommandAPDU createMSEforDecryptionInt(byte[] _keyID) {
		int index = 0;
		byte[] data = new byte[5 + _keyID.length];

		data[index++] = (byte) 0x80;
		data[index++] = 0x01;
		data[index++] = 0x1d;

		// Start Security Reference
		data[index++] = (byte) 0x84;
		// The key ID is copied to offset 5, directly after this length byte, by a fixed offset
		// rather than through index.
		data[index++] = (byte) _keyID.length;
		System.arraycopy(_keyID, 0, data, 5, _keyID.length);
		// End Security Reference

		return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
				MSE_P2_ENCRYPTION_OPERATION, data);
	}
    
    	
    /**
     * Returns the MSE command for the caller to send. For SE_AUTHENTIFY, and for key ID 84 in the
     * default case, it first sends a fixed command on the channel itself. For any other key ID in
     * the default case it returns null.
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel,
            OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) 	
        throws InvalidCardChannelException, CardTerminalException,
        ResponseCodeException {

        switch (_type) {
            case SE_DECRYPT:
                  return createMSEforDecryptionInt(_info.getKeyID().getID());

            case SE_AUTHENTIFY:
            {
                CommandAPDU cmd = null;
                ResponseAPDU res = null;
                // Sent before the MSE data is built. Only a null response aborts; the status word
                // is logged but not checked.
                cmd = new CommandAPDU(HexString.parseHexString("0022f301"));
                LOG.debug("RESET MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));

                res = _channel.sendCommandAPDU(cmd);
                if (res == null) {
                    throw new ResponseCodeException(resources.getString("no_response"));
                }

                LOG.debug("RESET MSE RES : " + HexString.hexify(res.getBuffer(), false));

                byte[] keyID = _info.getKeyID().getID();

                // The layout is 84, length, key ID, 80 01 0a. The ID is copied at offset 2, and
                // index is moved past it by hand because arraycopy does not advance it. Example:
                // ID 81 gives 84 01 81 80 01 0a, six bytes.
                byte[] data = new byte[5 + keyID.length];
                int index = 0;
                data[index++] = (byte) 0x84;
                data[index++] = (byte) keyID.length;
                System.arraycopy(keyID, 0, data, 2, keyID.length);
                index += keyID.length;
                data[index++] = (byte) 0x80;
                data[index++] = 0x01;
                data[index++] = 0x0a;
                return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
            }
                
              default: {
                    // Every other type ends up here. Only a key ID that is exactly {84} goes on;
                    // any other ID, such as 00 or 83, gives null without sending anything.
                    if (!Arrays.equals(_info.getKeyID().id, HexString.parseHexString("84"))) {
                        return null;
                    }

                    CommandAPDU cmd = null;
                    ResponseAPDU res = null;

                    cmd = new CommandAPDU(HexString.parseHexString("0022f301"));
                    LOG.debug("RESET MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));

                    res = _channel.sendCommandAPDU(cmd);
                    if (res == null) {
                        throw new ResponseCodeException(resources.getString("no_response"));
                    }

                    LOG.debug("RESET MSE RES : " + HexString.hexify(res.getBuffer(), false));

                    byte[] keyID = _info.getKeyID().getID();

                    // Same layout as the SE_AUTHENTIFY case, but the last byte is 02 and P2 is the
                    // signature constant. Example: ID 84 gives 84 01 84 80 01 02.
                    byte[] data = new byte[5 + keyID.length];
                    int index = 0;
                    data[index++] = (byte) 0x84;
                    data[index++] = (byte) keyID.length;
                    System.arraycopy(keyID, 0, data, 2, keyID.length);
                    index += keyID.length;
                    data[index++] = (byte) 0x80;
                    data[index++] = 0x01;
                    data[index++] = 0x02;
                    return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
                }
        }
    }

    /**
     * Returns an empty list for key reference 83 and six fixed names, in this order, for any other
     * key.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        List<String> c = new ArrayList<String>();
        // hexify of the one-byte ID {83} yields the string 83, which equals HESSEN_PKI_KEYID. A
        // multi-byte ID gives a longer string and so never matches.
        if(HESSEN_PKI_KEYID.equals(HexString.hexify(_info.getKeyID().id))){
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
