/*
 * Adapts the generic GovCS card service to one StarCOS 3.2 card layout. It recognises the card by
 * a fixed historical-bytes pattern, builds a static object model of two card applications under
 * the master file, and supplies the card-specific command bytes for signing, decrypting,
 * authenticating, retry-counter queries and PIN blocks. historicalsEquals records which pattern
 * matched in historicalsIndex, and getHistoricals reads that field back. createCardInt calls
 * createESignApp and createQSignApp, which share only the card ID, the MF ID and the MF PIN ID,
 * and hangs both results under an MF application. The signing paths send a PUT HASH command, plus
 * MSE commands in the authenticate variants, and then call the base signHash with a null hash
 * value.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo.ChainEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo.Usage;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.Card.CardTypeEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication.CardApplicationTypeEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile.CardFileTypeEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey.CardKeyTypeEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin.CardPinTypeEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType.TypedTypeEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardApplicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardFileImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
 * <p>
 * This class is the StarCOS 3.2 specific CardService.
 * </p>
 */
public class StarCOS32 extends GovCS {
    
    /**
     * Commons-logging logger for the debug traces of command and response APDUs and of the
     * diagnostic walk in readIssuerFromATR2.
     */
    private static final Log log = LogFactory.getLog(StarCOS32.class);
    
    /**
     * Known historical-byte patterns, one row per accepted card. historicalsEquals compares the
     * argument against each row in order, and historicalsIndex picks the row that getHistoricals
     * returns, so adding a row widens recognition with no other change in this class.
     */
    private static final byte [][] HISTORICALS = {
        HexString.parseHexString("00 64 05 1e b2 00 31 b0 73 96 21 db 05 90 00")
    };

    /**
     * Row of HISTORICALS that last matched. It is 0 from the constructor, so getHistoricals has a
     * valid row before any match, and -1 after historicalsEquals finds no match, in which case
     * getHistoricals throws ArrayIndexOutOfBoundsException.
     */
    private int historicalsIndex;
    
    /**
     * Constructor for StarCOS32.
     */
    public StarCOS32() {
        super();
        // Index 0 is valid only as long as HISTORICALS keeps at least one row.
        historicalsIndex = 0;
    }

    /**
     * Getter for issuer String constant.
     * 
     * @return the issuer String constant
     */
    @Override
    protected String getIssuerConstant() {
        // Returns null. isIssuerReadRequired in this class returns true.
        return null;
    }
    
    /**
     * Returns the historical bytes.
     * 
     * @return the historical bytes
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.GovCS
     *      #getHistoricals()
     */
    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS[historicalsIndex];
    }

    /**
     * Compares the given historical bytes with the well known.
     * 
     * @param _historicals the historical bytes to compare
     * @return true if the historical bytes are equal with the well known
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.GovCS
     *      #historicalsEquals(byte [])
     */
    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        // Reset first, so a failed call leaves -1 and not the index of an earlier successful
        // match.
        historicalsIndex = -1;
        for (int i=0; i<HISTORICALS.length; i++) {
            byte [] historicals = HISTORICALS[i];
            // Arrays of different length can never match, so the byte loop runs only on equal
            // lengths. A null argument throws NullPointerException here.
            if (historicals.length == _historicals.length) {
                boolean diff = false;
                // Stops at the first differing byte, so diff stays false only when every byte
                // agrees. The signed byte comparison is enough for equality.
                for (int j=0; j<_historicals.length && !diff; j++) {
                    if (historicals[j] != _historicals[j]) {
                        diff = true;
                    }
                }
                // The first matching row wins and ends the search, so with duplicate rows the
                // lower index is kept.
                if (!diff) {
                    historicalsIndex = i;
                    break;
                }
            }
        }
        // The range check reduces to historicalsIndex >= 0, because the loop only stores indexes
        // of existing rows. Example: passing the single stored pattern gives index 0 and true; any
        // other array gives -1 and false.
        return historicalsIndex >= 0 && historicalsIndex < HISTORICALS.length;
    }
    
    /**
     * Creates the card representing this CardService.
     * 
     * @param terminal the related terminal
     * 
     * @param slotID the related slotID
     * 
     * @return the card representing this CardService
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // Only the card ID comes from the registry. Every other ID in the model is a fixed
        // constant, so two cards built by this service share application, PIN, file and key IDs
        // and differ only in idOfCard.
        long idOfCard               = CARD_OBJECT_REGISTRY.createNewCardID();
        // Fixed ID of the MF application. Both sub-applications receive it as the parent ID of
        // their own application object.
        long idOfMFApplication      = 1000000;
        // MF PIN ID. createESignApp receives it as idOfPinCH and links both of its keys to it,
        // which matches the key IDs 4000003 and 4000004 listed for this PIN below.
        long idOfPin                = 2000001;
        // Card PIN reference 1 for the MF PIN, as opposed to 0x81 for the signature PIN in
        // createQSignApp.
        byte pinID                  = 1;
        // The MF is addressed by its FID. The same reference serves as both directory and file of
        // fileEntryMF, so the MF PIN and the MF application are both located at the MF itself.
        FileReference dirRefMF      = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF       = new FileEntry(dirRefMF, dirRefMF);
        // MF-PIN
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, 
                                      "Authentisierungs-/Verschlüsselungs-PIN", 
                                      idOfPin,
                                      CardPinTypeEnum.PIN.getType(),
                                      fileEntryMF, 
                                      idOfCard, 
                                      idOfMFApplication,
                                      terminal.getID(), 
                                      slotID,
                                      this, 
                                      CardObjectRegistryImpl.getInstance(), 
                                      pinID,
                                      new long[] {
                                                     4000003, 
                                                     4000004
                                      });
        // card applications
        CardApplication applicationESIGN = createESignApp(terminal,
                                                          slotID,
                                                          idOfCard,
                                                          idOfMFApplication,
                                                          idOfPin);
        // The two sub-applications are built independently. Neither builder reads the other's
        // objects, only the IDs passed in here.
        CardApplication applicationQSIGN = createQSignApp(terminal,
                                                          slotID,
                                                          idOfCard,
                                                          idOfMFApplication,
                                                          idOfPin);
        // manager of card objects for MF
        CardObjectManager mfManager = 
            new CardObjectManagerImpl(idOfMFApplication);
        // Both applications and the MF PIN go into the MF manager before the MF application is
        // created. Each sub-application keeps its own manager for its files, keys and PIN.
        mfManager.putApplication(applicationESIGN);
        mfManager.putApplication(applicationQSIGN);
        mfManager.putPin(pin);
        // MF
        CardApplication mfApplication 
            = new CardApplicationImpl("MF", idOfMFApplication, 
                       CardApplicationTypeEnum.UNKNOWN.getType(),
                       fileEntryMF, mfManager, idOfCard, idOfMFApplication,
                       terminal.getID(), slotID, 
                       this, CardObjectRegistryImpl.getInstance());
        // card
        Card card
            = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard),
                    idOfCard, getCardTypeEnum().getType(), super.getCard(),
                    mfApplication, terminal.getID(), slotID,
                    this, CardObjectRegistryImpl.getInstance());
        // The card wraps the MF application. Its name is the display name plus the card ID, for
        // example "StarCOS 3.2 (53) -7" for card ID 7; the space before the dash comes from
        // getDisplayName.
        return card;
    }

    /**
     * Create qualified signature card application.
     * 
     * @param terminal the related terminal
     * 
     * @param slotID the related slotID
     * 
     * @param idOfCard the related cardID
     * 
     * @param idOfMFApplication the related MF ID
     * 
     * @param idOfPinCH the related custom holder password ID
     * 
     * @return the qualified signature card application.
     */
    private CardApplication createQSignApp(Terminal terminal, 
                                           int slotID, 
                                           long idOfCard,
                                           long idOfMFApplication,
                                           long idOfPinCH) {
        // Fixed IDs for the qualified-signature application: application 1000002, its own PIN
        // 2000002, certificate files 3000001 and 3000002 plus 3000012 to 3000021, and keys 4000001
        // and 4000002. None of them comes from the registry.
        long idOfApplication        = 1000002;
        long idOfPin01              = 2000002;
        long idOfFile01             = 3000001;
        long idOfFile02             = 3000002;
        long idOfKey01              = 4000001;
        long idOfKey02              = 4000002;
        // intermediate certificates for cer1 (sigAttrCer1)
        long idOfFile12             = 3000012;
        long idOfFile13             = 3000013;
        long idOfFile14             = 3000014;
        // intermediate certificates for cer2 (sigAttrCer2)
        long idOfFile15             = 3000015;
        long idOfFile16             = 3000016;
        long idOfFile17             = 3000017;
        // CA certs
        long idOfFile18             = 3000018;
        long idOfFile19             = 3000019;
        // root CA certs
        long idOfFile20             = 3000020;
        long idOfFile21             = 3000021;
        // Card key references for the two signature keys, given to KeyID as hex strings.
        KeyID k01                   = new KeyID("84");
        KeyID k02                   = new KeyID("85");
        // Card reference 0x81 for this application's signature PIN; the MF PIN uses reference 1.
        byte pinID01                = (byte) 0x81;
        // The application is selected by AID (select by name), and every certificate below is a
        // child EF of it, so each FileEntry pairs the same directory reference with a different
        // FID.
        FileReference dirRefApp     = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
        FileReference cerRef01      = new FileReference(SELECT_P1_CHILD_FILE, "c000"); // cerSig1
        FileEntry fileEntry01       = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02      = new FileReference(SELECT_P1_CHILD_FILE, "c001"); // cerSig2
        FileEntry fileEntry02       = new FileEntry(dirRefApp, cerRef02);
        FileReference cerRef12      = new FileReference(SELECT_P1_CHILD_FILE, "c100");
        FileEntry fileEntry12       = new FileEntry(dirRefApp, cerRef12);
        FileReference cerRef13      = new FileReference(SELECT_P1_CHILD_FILE, "c101");
        FileEntry fileEntry13       = new FileEntry(dirRefApp, cerRef13);
        FileReference cerRef14      = new FileReference(SELECT_P1_CHILD_FILE, "c102");
        FileEntry fileEntry14       = new FileEntry(dirRefApp, cerRef14);
        FileReference cerRef15      = new FileReference(SELECT_P1_CHILD_FILE, "c103");
        FileEntry fileEntry15       = new FileEntry(dirRefApp, cerRef15);
        FileReference cerRef16      = new FileReference(SELECT_P1_CHILD_FILE, "c104");
        FileEntry fileEntry16       = new FileEntry(dirRefApp, cerRef16);
        FileReference cerRef17      = new FileReference(SELECT_P1_CHILD_FILE, "c105");
        FileEntry fileEntry17       = new FileEntry(dirRefApp, cerRef17);
        // The CA and root FIDs c008, c009, c00e and c00f also appear in createESignApp, but there
        // they are resolved under the other AID.
        FileReference cerRef18      = new FileReference(SELECT_P1_CHILD_FILE, "c008"); // CA cert
        FileEntry fileEntry18       = new FileEntry(dirRefApp, cerRef18);
        FileReference cerRef19      = new FileReference(SELECT_P1_CHILD_FILE, "c009"); // CA cert
        FileEntry fileEntry19       = new FileEntry(dirRefApp, cerRef19);
        FileReference cerRef20      = new FileReference(SELECT_P1_CHILD_FILE, "c00e"); // RootCA
        FileEntry fileEntry20       = new FileEntry(dirRefApp, cerRef20);
        FileReference cerRef21      = new FileReference(SELECT_P1_CHILD_FILE, "c00f"); // RootCA
        FileEntry fileEntry21       = new FileEntry(dirRefApp, cerRef21);
        // Certificate info for key 1: user chain entry, PIN 2000002, certificate file 3000001 and
        // the intermediate files 12 to 14. The second-to-last argument is null for both keys here.
        OCFCertificateInfo info01   = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, 
                                                             ChainEntry.USER,
                                                             null,
                                                             // intermediate certs
                                                             new long[] {
                                                                           idOfFile12,
                                                                           idOfFile13,
                                                                           idOfFile14
                                                             }
        );
        // Same layout for key 2, with certificate file 3000002 and intermediates 15 to 17.
        OCFCertificateInfo info02   = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile02, idOfKey02, 
                                                             ChainEntry.USER,
                                                             null,
                                                             // intermediate certs
                                                             new long[] {
                                                                           idOfFile15,
                                                                           idOfFile16,
                                                                           idOfFile17
                                                             }
        );
        // QUALIFIED-SIGN-PIN
        CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01,
                                      CardPinTypeEnum.PIN.getType(),
                                      fileEntry02, idOfCard, idOfApplication,
                                      terminal.getID(), slotID,
                                      this, CardObjectRegistryImpl.getInstance(), pinID01,
                                      // keys belonging to the pin
                                      new long[] {
                                                     4000001, 
                                                     4000002, 
                                      });
        // CERTS & KEYS
        CardFile file01   = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry01, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             idOfKey01);
        // The leaf certificate files carry the ID of their key as the last argument: cerSig1 is
        // tied to key 1 and cerSig2 to key 2.
        CardFile file02   = new CardFileImpl(Disposeable.NO_LOCK, "cerSig2", idOfFile02,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry02, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             idOfKey02);
        // The sigAttr files also carry a key ID. The CA and root files further down pass -1 in
        // that position.
        CardFile file12   = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer1_1", idOfFile12,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry12, idOfCard, idOfApplication,
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             idOfKey01);
        CardFile file13   = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer1_2", idOfFile13,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry13, idOfCard, idOfApplication,
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             idOfKey01);
        CardFile file14   = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer1_3", idOfFile14,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry14, idOfCard, idOfApplication,
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             idOfKey01);
        CardFile file15   = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer2_1", idOfFile15,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry15, idOfCard, idOfApplication,
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             idOfKey01);
        CardFile file16   = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer2_2", idOfFile16,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry16, idOfCard, idOfApplication,
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             idOfKey02);
        CardFile file17   = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer2_3", idOfFile17,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry17, idOfCard, idOfApplication,
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             idOfKey02);
        // The CA and root files pass -1 in the key position, where the leaf and sigAttr files pass
        // a key ID.
        CardFile file18   = new CardFileImpl(Disposeable.NO_LOCK, "caCer1", idOfFile18,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry18, idOfCard, idOfApplication,
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1);
        CardFile file19   = new CardFileImpl(Disposeable.NO_LOCK, "caCer2", idOfFile19,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry19, idOfCard, idOfApplication,
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1);
        CardFile file20   = new CardFileImpl(Disposeable.NO_LOCK, "rootCA1", idOfFile20,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry20, idOfCard, idOfApplication,
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1);
        CardFile file21   = new CardFileImpl(Disposeable.NO_LOCK, "rootCA2", idOfFile21,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry21, idOfCard, idOfApplication,
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1);
        // Key 1 combines the default-signature, signature and qualified-signature type bits into
        // one bit-combined type. The three arrays that follow hold its chain file IDs (user, CA,
        // root), then its intermediate file IDs, then its PIN ID.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey1", idOfKey01,
                                        TypedTypeEnum.BIT.combineTypes(new Type[] {
                                                                                      CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                                                                                      CardKeyTypeEnum.SIGNATURE.getType(),
                                                                                      CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()
                                        }),
                                        fileEntry01, idOfCard, idOfApplication, terminal.getID(), 
                                        slotID, this, CardObjectRegistryImpl.getInstance(), 
                                        info01,
                                        new long[] {idOfFile01, idOfFile18, idOfFile20},
                                        new long[] {idOfFile12, idOfFile13, idOfFile14},
                                        new long[] {idOfPin01},
                                        k01);
        // Key 2 carries only the signature bit, so key 1 is the only key in this application
        // flagged as default or qualified. Its chain is file02, caCer2 and rootCA2.
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey2", idOfKey02,
                                        TypedTypeEnum.BIT.combineTypes(new Type[] {
                                                                                      CardKeyTypeEnum.SIGNATURE.getType()
                                        }),
                                        fileEntry02, idOfCard, idOfApplication, terminal.getID(), 
                                        slotID, this, CardObjectRegistryImpl.getInstance(),
                                        info02, 
                                        new long[] {idOfFile02, idOfFile19, idOfFile21},
                                        new long[] {idOfFile15, idOfFile16, idOfFile17},
                                        new long[] {idOfPin01},
                                        k02);
        // manager of card objects for APP
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // The application is named by its AID string and typed as signature only. Its FileEntry is
        // the one of cerSig1, and its parent ID is the MF application ID.
        CardApplication applicationApp 
            = new CardApplicationImpl("d27600006601", idOfApplication, 
                       TypedTypeEnum.BIT.combineTypes(new Type[] {
                                                                     CardApplicationTypeEnum.SIGNATURE.getType()
                       }),
                       fileEntry01, managerApp, idOfCard, idOfMFApplication,
                       terminal.getID(), slotID, 
                       this, CardObjectRegistryImpl.getInstance());
        // The signature PIN, twelve certificate files and two keys are registered on the
        // application after construction, whereas createCardInt fills the MF manager before
        // building the MF application.
        applicationApp.putPin(pin01);
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putFile(file12);
        applicationApp.putFile(file13);
        applicationApp.putFile(file14);
        applicationApp.putFile(file15);
        applicationApp.putFile(file16);
        applicationApp.putFile(file17);
        applicationApp.putFile(file18);
        applicationApp.putFile(file19);
        applicationApp.putFile(file20);
        applicationApp.putFile(file21);
        applicationApp.putKey(key01);
        applicationApp.putKey(key02);
        return applicationApp;
    }

    /**
     * Create standard signature card application.
     * 
     * @param terminal the related terminal
     * 
     * @param slotID the related slotID
     * 
     * @param idOfCard the related cardID
     * 
     * @param idOfMFApplication the related MF ID
     * 
     * @param idOfPinCH the related custom holder password ID
     * 
     * @return the standard signature card application.
     */
    protected CardApplication createESignApp(Terminal terminal, int slotID, long idOfCard,
                                           long idOfMFApplication,
                                           long idOfPinCH) {
        // Fixed IDs for the second application: 1000001, files 3000003 to 3000011 and 3000022 to
        // 3000027, and keys 4000003 and 4000004. It defines no PIN of its own; both keys use
        // idOfPinCH, the MF PIN ID from createCardInt.
        long idOfApplication        = 1000001;
        long idOfFile03             = 3000003;
        long idOfFile04             = 3000004;
        long idOfFile05             = 3000005;
        long idOfFile06             = 3000006;
        long idOfFile07             = 3000007;
        long idOfFile08             = 3000008;
        long idOfFile09             = 3000009;    
        long idOfFile10             = 3000010;
        long idOfFile11             = 3000011;
        long idOfFile22             = 3000022;
        long idOfFile23             = 3000023;
        long idOfFile24             = 3000024;
        long idOfFile25             = 3000025;
        long idOfFile26             = 3000026;
        long idOfFile27             = 3000027;
        long idOfKey03              = 4000003;
        long idOfKey04              = 4000004;
        // Card key references for the decryption/encryption key ("1300") and the authentication
        // key ("86").
        KeyID k03 = new KeyID("1300");
        KeyID k04 = new KeyID("86");
        // Selected by AID like the qualified application. All fifteen certificate files below are
        // child EFs of it.
        FileReference dirRefApp     = new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e");
        FileReference cerRef03      = new FileReference(SELECT_P1_CHILD_FILE, "c200"); // EncryptionCer
        FileEntry fileEntry03       = new FileEntry(dirRefApp, cerRef03);
        FileReference cerRef04      = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        FileEntry fileEntry04       = new FileEntry(dirRefApp, cerRef04);
        FileReference cerRef05      = new FileReference(SELECT_P1_CHILD_FILE, "c008");
        FileEntry fileEntry05       = new FileEntry(dirRefApp, cerRef05);
        FileReference cerRef06      = new FileReference(SELECT_P1_CHILD_FILE, "c009");
        FileEntry fileEntry06       = new FileEntry(dirRefApp, cerRef06);
        FileReference cerRef07      = new FileReference(SELECT_P1_CHILD_FILE, "c00e");
        FileEntry fileEntry07       = new FileEntry(dirRefApp, cerRef07);
        FileReference cerRef08      = new FileReference(SELECT_P1_CHILD_FILE, "c208");
        FileEntry fileEntry08       = new FileEntry(dirRefApp, cerRef08);
        FileReference cerRef09      = new FileReference(SELECT_P1_CHILD_FILE, "c20e");
        FileEntry fileEntry09       = new FileEntry(dirRefApp, cerRef09);
        FileReference cerRef10      = new FileReference(SELECT_P1_CHILD_FILE, "c508");
        FileEntry fileEntry10       = new FileEntry(dirRefApp, cerRef10);
        FileReference cerRef11      = new FileReference(SELECT_P1_CHILD_FILE, "c50e");
        FileEntry fileEntry11       = new FileEntry(dirRefApp, cerRef11);
        FileReference cerRef22      = new FileReference(SELECT_P1_CHILD_FILE, "c501");
        FileEntry fileEntry22       = new FileEntry(dirRefApp, cerRef22);
        FileReference cerRef23      = new FileReference(SELECT_P1_CHILD_FILE, "c509");
        FileEntry fileEntry23       = new FileEntry(dirRefApp, cerRef23);
        FileReference cerRef24      = new FileReference(SELECT_P1_CHILD_FILE, "c50f");
        FileEntry fileEntry24       = new FileEntry(dirRefApp, cerRef24);
        FileReference cerRef25      = new FileReference(SELECT_P1_CHILD_FILE, "c201");
        FileEntry fileEntry25       = new FileEntry(dirRefApp, cerRef25);
        FileReference cerRef26      = new FileReference(SELECT_P1_CHILD_FILE, "c209");
        FileEntry fileEntry26       = new FileEntry(dirRefApp, cerRef26);
        FileReference cerRef27      = new FileReference(SELECT_P1_CHILD_FILE, "c20f");
        FileEntry fileEntry27       = new FileEntry(dirRefApp, cerRef27);
        // Only the two user certificates with keys carry PIN and key IDs. The CA, root and
        // remaining user infos below pass -1 for both.
        OCFCertificateInfo info03   = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile03, idOfKey03,
                                                             ChainEntry.USER,
                                                             null,
                                                             null);
        OCFCertificateInfo info04   = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04, idOfKey04,
                                                             ChainEntry.USER,
                                                             null,
                                                             null);
        // Chain roles: files 05, 06, 08, 10, 23 and 26 are CA entries, files 07, 09, 11, 24 and 27
        // are root entries, and files 22 and 25 are user entries without a key.
        OCFCertificateInfo info05   = new OCFCertificateInfo(idOfCard, -1, idOfFile05, -1,
                                                             ChainEntry.CA,
                                                             null,
                                                             null);
        OCFCertificateInfo info06   = new OCFCertificateInfo(idOfCard, -1, idOfFile06, -1,
                                                             ChainEntry.CA,
                                                             null,
                                                             null);
        OCFCertificateInfo info07   = new OCFCertificateInfo(idOfCard, -1, idOfFile07, -1,
                                                             ChainEntry.ROOT,
                                                             null,
                                                             null);
        OCFCertificateInfo info08   = new OCFCertificateInfo(idOfCard, -1, idOfFile08, -1,
                                                             ChainEntry.CA,
                                                             null,
                                                             null);
        OCFCertificateInfo info09   = new OCFCertificateInfo(idOfCard, -1, idOfFile09, -1,
                                                             ChainEntry.ROOT,
                                                             null,
                                                             null);
        OCFCertificateInfo info10   = new OCFCertificateInfo(idOfCard, -1, idOfFile10, -1,
                                                             ChainEntry.CA,
                                                             null,
                                                             null);
        OCFCertificateInfo info11   = new OCFCertificateInfo(idOfCard, -1, idOfFile11, -1,
                                                             ChainEntry.ROOT,
                                                             null,
                                                             null);
        OCFCertificateInfo info22   = new OCFCertificateInfo(idOfCard, -1, idOfFile22, -1,
                                                             ChainEntry.USER,
                                                             null,
                                                             null);
        OCFCertificateInfo info23   = new OCFCertificateInfo(idOfCard, -1, idOfFile23, -1,
                                                             ChainEntry.CA,
                                                             null,
                                                             null);
        OCFCertificateInfo info24   = new OCFCertificateInfo(idOfCard, -1, idOfFile24, -1,
                                                             ChainEntry.ROOT,
                                                             null,
                                                             null);
        OCFCertificateInfo info25   = new OCFCertificateInfo(idOfCard, -1, idOfFile25, -1,
                                                             ChainEntry.USER,
                                                             null,
                                                             null);
        OCFCertificateInfo info26   = new OCFCertificateInfo(idOfCard, -1, idOfFile26, -1,
                                                             ChainEntry.CA,
                                                             null,
                                                             null);
        OCFCertificateInfo info27   = new OCFCertificateInfo(idOfCard, -1, idOfFile27, -1,
                                                             ChainEntry.ROOT,
                                                             null,
                                                             null);
        // CERTS & KEYS
        CardFile file03   = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile03,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry03, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             idOfKey03);
        // file03 is linked to key 3 and gets no info. The remaining files pass -1 as key ID and
        // their own certificate info, including cerX, whose info names key 4.
        CardFile file04   = new CardFileImpl(Disposeable.NO_LOCK, "cerX", idOfFile04,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry04, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info04);
        CardFile file05   = new CardFileImpl(Disposeable.NO_LOCK, "cerCA05", idOfFile05,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry05, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info05);
        CardFile file06   = new CardFileImpl(Disposeable.NO_LOCK, "cerCA06", idOfFile06,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry06, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info06);
        CardFile file07   = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOT07", idOfFile07,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry07, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info07);
        CardFile file08   = new CardFileImpl(Disposeable.NO_LOCK, "cerCA08", idOfFile08,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry08, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info08);
        CardFile file09   = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOT09", idOfFile09,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry09, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info09);
        CardFile file10   = new CardFileImpl(Disposeable.NO_LOCK, "cerCA10", idOfFile10,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry10, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info10);
        CardFile file11   = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOT11", idOfFile11,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry11, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info11);
        CardFile file22   = new CardFileImpl(Disposeable.NO_LOCK, "cerUser01", idOfFile22,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry22, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info22);
        CardFile file23   = new CardFileImpl(Disposeable.NO_LOCK, "cerCAaut09", idOfFile23,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry23, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info23);
        CardFile file24   = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOTaut0f", idOfFile24,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry24, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info24);
        CardFile file25   = new CardFileImpl(Disposeable.NO_LOCK, "cerUserEnc09", idOfFile25,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry25, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info25);
        CardFile file26   = new CardFileImpl(Disposeable.NO_LOCK, "cerCAenc09", idOfFile26,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry26, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info26);
        CardFile file27   = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOTenc0f", idOfFile27,
                                             CardFileTypeEnum.TRANSPARENT.getType(),
                                             fileEntry27, idOfCard, idOfApplication, 
                                             terminal.getID(), slotID,
                                             this, CardObjectRegistryImpl.getInstance(),
                                             -1, info27);
        // The decryption key combines four type bits, including both default flags. The trailing
        // arguments are its info, its certificate file ID, the MF PIN ID and its key reference.
        CardKey key03     = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey03,
                                            TypedTypeEnum.BIT.combineTypes(new Type[] {
                                                                                          CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                                                                                          CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                                                                                          CardKeyTypeEnum.ENCRYPTION.getType(),
                                                                                          CardKeyTypeEnum.DECRYPTION.getType()
                                            }),
                                            fileEntry03, idOfCard, idOfApplication, terminal.getID(), 
                                            slotID, this, CardObjectRegistryImpl.getInstance(), 
                                            info03, idOfFile03, idOfPinCH, k03);
        // The authentication key is linked to the cerX file c500 and to the same MF PIN, with
        // three authentication type bits.
        CardKey key04     = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey04,
                                            TypedTypeEnum.BIT.combineTypes(new Type[] {
                                                                                          CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                                                                                          CardKeyTypeEnum.AUTHENTICATION.getType(),
                                                                                          CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()
                                            }),
                                            fileEntry04, idOfCard, idOfApplication, terminal.getID(), 
                                            slotID, this, CardObjectRegistryImpl.getInstance(), 
                                            info04, idOfFile04, idOfPinCH, k04);
        // manager of card objects for APP
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // Typed with four application bits at once. The FileEntry is the one of the encryption
        // certificate, and the parent ID is the MF application ID.
        CardApplication applicationApp 
            = new CardApplicationImpl("a000000167455349474e", idOfApplication, 
                       TypedTypeEnum.BIT.combineTypes(new Type[] {
                                                                     CardApplicationTypeEnum.SIGNATURE.getType(),
                                                                     CardApplicationTypeEnum.ENCRYPTION.getType(),
                                                                     CardApplicationTypeEnum.DECRYPTION.getType(),
                                                                     CardApplicationTypeEnum.AUTHENTICATION.getType()
                       }),
                       fileEntry03, managerApp, idOfCard, idOfMFApplication,
                       terminal.getID(), slotID, 
                       this, CardObjectRegistryImpl.getInstance());
        // Fifteen files and two keys, and no PIN, are registered on this application.
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);
        applicationApp.putFile(file05);
        applicationApp.putFile(file06);
        applicationApp.putFile(file07);
        applicationApp.putFile(file08);
        applicationApp.putFile(file09);
        applicationApp.putFile(file10);
        applicationApp.putFile(file11);
        applicationApp.putFile(file22);
        applicationApp.putFile(file23);
        applicationApp.putFile(file24);
        applicationApp.putFile(file25);
        applicationApp.putFile(file26);
        applicationApp.putFile(file27);
        applicationApp.putKey(key03);
        applicationApp.putKey(key04);
        return applicationApp;
    }
    
    /**
     * Card type passed to CardImpl in createCardInt.
     */
    protected CardTypeEnum getCardTypeEnum() {
        return CardTypeEnum.UNKNOWN_STARCOS32;
    }

    /**
     * Debug helper: dumps the records of the ESIGN application files to the
     * log and terminates the VM.
     * 
     * @param _channel the channel to the card.
     * 
     * @return the issuer String constant (never reached).
     */
    protected String readIssuerFromATR2(CardChannel _channel) {
        
        // Walks the card with raw APDUs: a SELECT of EF 1f00, an AID SELECT, one more fixed
        // command, and then, for each listed DF, a SELECT of each listed FID followed by READ
        // RECORD calls. The results go only to the debug log.
        CommandAPDU cmd = null;
        ResponseAPDU res = null;
        try {
            
            String aidQES              = "d27600006601";
            String aidESIGN            = "a000000167455349474e";
            
            // FIDs tried inside each DF. Any FID that fails to select is logged with its status
            // word and skipped.
            String fidSSD              = "1f00";
            String fidKEY              = "0010";
            String fidPWD              = "0012";
            String fidKEYD             = "0013";
            String fidPWDD             = "0015";
            String fidKFPC             = "0016";
            String fidALIAS            = "0018";
            String fidCERT             = "0019";
            String fidARR              = "0030";
            String fidDO               = "0031";
            String fidFCI              = "0032";
            String fidSE               = "0033";
            String fidRC               = "0034";
            String fidRCD              = "0035";
            
            // Only the second application's AID is iterated in the walk below.
            String [] dfFids = new String [] {
                aidESIGN,
            };
            
            String [] fids   = new String [] {
                fidSSD,
                fidKEY,
                fidPWD,
                fidKEYD,
                fidPWDD,
                fidKFPC,
                fidALIAS,
                fidCERT,
                fidARR,
                fidDO,
                fidFCI,
                fidSE,
                fidRC,
                fidRCD
            };
                
            // ISO 7816 SELECT with P1 02 (EF under the current DF) and P2 0C (no response data).
            // The Lc byte is half the hex length of the FID, which is 2 for "1f00".
            cmd = new CommandAPDU(HexString.parseHexString("00a4020c" + HexUtil.hexify(fidSSD.length()/2) + fidSSD));
            res = _channel.sendCommandAPDU(cmd);
            if (res.sw() != NO_ERROR) {
                log.debug("\nNOT SELECTED FILE: " + fidSSD + ", " + HexUtil.hexify(res.sw()));
            } else {
                log.debug("\nSELECTED FILE: " + fidSSD);
            }
            
            // Selects the qualified application by AID (P1 04). The status is not checked.
            cmd = new CommandAPDU(HexString.parseHexString("00a4040c06d27600006601")); 
            res = _channel.sendCommandAPDU(cmd);

            // A fixed command whose response is overwritten by the next send without being
            // checked.
            cmd = new CommandAPDU(HexString.parseHexString("00240082102507040fffffffff26123456ffffffff"));
            res = _channel.sendCommandAPDU(cmd);

            for (int i=0; i<dfFids.length; i++) {
                // The same SELECT by AID as above, with the length computed: 10 for the 20-digit
                // AID.
                cmd = new CommandAPDU(HexString.parseHexString("00a4040c" + HexUtil.hexify(dfFids[i].length()/2) + dfFids[i]));
                res = _channel.sendCommandAPDU(cmd);
                if (res.sw() != NO_ERROR) {
                    log.debug("\nNOT SELECTED FILE: " + dfFids[i] + ", " + HexUtil.hexify(res.sw()));
                    continue;
                }

                log.debug("\nSELECTED: " + dfFids[i]);
                
                for (int j=0; j<fids.length; j++) {
                    // Each FID is selected relative to the DF just selected. The loop moves on to
                    // the next FID when the status is not 9000.
                    cmd = new CommandAPDU(HexString.parseHexString("00a4020c" + HexUtil.hexify(fids[j].length()/2) + fids[j]));
                    res = _channel.sendCommandAPDU(cmd);
                    if (res.sw() != NO_ERROR) {
                        log.debug("\nNOT SELECTED FILE: " + fids[j] + ", " + HexUtil.hexify(res.sw()));
                        continue;
                    }

                    log.debug("\nSELECTED FILE: " + fids[j]);
                    // Record numbers start at 1. READ RECORD with P2 04 reads the record whose
                    // number is in P1, and Le 00 asks for all available bytes.
                    int rn = 1;
                    // The loop stops on the first non-9000 status or on empty data. A file whose
                    // first read fails still logs record 1.
                    do {
                        cmd = new CommandAPDU(HexString.parseHexString("00b2" + HexUtil.hexify(rn) + "0400"));
                        res = _channel.sendCommandAPDU(cmd);
                        // rn++ inside the log call advances to the next record after the current
                        // one is logged.
                        log.debug("\nRecord " + (rn++) + ":\n" + (res.data() != null ? HexUtil.dump(res.data()) : null));
                    } while (res.sw() == NO_ERROR && res.data() != null && res.data().length > 0);
                    
                }

            }

        } catch (Exception e) {
            // Any exception, including a terminal error, only prints its stack trace. The process
            // exit below runs in every case.
            e.printStackTrace();
        }
        
        log.debug("System.exit() at readIssuerFromATR2");
        System.exit(0);
        
        return super.readIssuerFromATR(_channel);
    }
    
    /**
     * Returns certificate information for all static certificates of the card.
     * 
     * @return certificate information for all static certificates of the card
     */
    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        
        // Builds eleven static infos in a fixed order. Each idx comment gives the array index of
        // the entry that follows it, so the first entry, which has no comment, is index 0.
        List l = new ArrayList();
        // Entries 0 and 1 use PIN reference 0x81 with key references "84" and "0400" for c000 and
        // c001. Entries 2 and 3 use PIN reference 1 for c200 and c500. Entries 4 to 10 pass a null
        // key and PIN 0. All eleven name the same AID as their directory.
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c000"),
                  new KeyID("84"),
                  (byte)0x81, 
                  ChainEntry.USER, 
	          "1"
        ));
        // idx 01
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c001"),
                  new KeyID("0400"),
                  (byte)0x81,
                  ChainEntry.USER, 
	          "2"
        ));        
        // idx 02
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c200"),
                  new KeyID("1300"),
                  (byte)0x01,                                             // Pin ID 
                  ChainEntry.USER, 
	          "3"
        ));        
        // idx 03
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c500"),
                  new KeyID("0600"),
                  (byte)0x01,                                             // Pin ID
                  ChainEntry.USER, 
	          "4"
        )); 
        // idx 04
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c008"),
                  null,
                  (byte)0,
                  ChainEntry.CA, 
	          "5"
        )); 
        // idx 05
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c009"),
                  null,
                  (byte)0,
                  ChainEntry.CA, 
	          "6"
        )); 
        // idx 06
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c00e"),
                  null,
                  (byte)0,
                  ChainEntry.ROOT, 
	          "7"
        )); 
        // idx 07
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c208"),
                  null,
                  (byte)0,
                  ChainEntry.CA, 
	          "8"
        )); 
        // idx 08
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c20e"),
                  null,
                  (byte)0,
                  ChainEntry.ROOT, 
	          "9"
        )); 
        // idx 09
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c508"),
                  null,
                  (byte)0,
                  ChainEntry.CA, 
	          "10"
        )); 
        // idx 10
        l.add(new OCFCertificateInfo(
                  // application ESIGN
                  new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
                  new FileReference(SELECT_P1_CHILD_FILE, "c50e"),
                  null,
                  (byte)0,
                  ChainEntry.ROOT, 
	          "11"
        ));         
        // The raw list is copied into a typed array of exactly its size, eleven entries in
        // insertion order.
        return (OCFCertificateInfo[])l.toArray(new OCFCertificateInfo[l.size()]);
    }

    /**
     * OS specific info.
     * 
     * @return os specific info
     */
    @Override
    protected String getOSName() {
        return "StarCOS 3.2";
    }

    /**
     * This card service's name.
     * 
     * @return this card service's name
     */
    @Override
    public String getDisplayName() {
        // The trailing space is part of the name. createCardInt appends "-" and the card ID
        // directly after it.
        return "StarCOS 3.2 (53) ";
    }

    /**
     * Reports 240 as the maximum chunk size to the base class.
     */
    @Override
    protected int getMaximumChunkSize() {
        return 240;
    }
    
    /**
     * @return true
     */
    @Override
    protected boolean isIssuerReadRequired() {
        return true;
    }
    
    /**
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.GovCS#getPasswordBlockLength(de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo)
     */
    @Override
    public int getPasswordBlockLength(OCFCertificateInfo _info) {
        // Eight bytes per PIN block: one control byte and seven bytes holding up to fourteen
        // digits, as packed by get2BlockPin.
        return 8;
    }

    /**
     * Returns a 2 block formatted PIN
     * 
     * @param _info the related certificate info
     * @param _pin the PIN to format
     * @return a 2 block formatted PIN
     */
    @Override
    protected byte [] getPaddedPIN(OCFCertificateInfo _info, char [] _pin) {
        // Every certificate info gets the same 2-block format. _info is only passed on for the
        // block length and the filler byte.
        return get2BlockPin(_info, _pin);
    }
    
    /**
     * Packs the PIN as an ISO 9564 format 2 block: control nibble 2 plus the length, then two
     * digits per byte, 0xF after an odd last digit, and 0xFF filler. Example "1234" gives 24 12 34
     * FF FF FF FF FF; "12345" gives 25 12 34 5F FF FF FF FF.
     */
    protected byte[] get2BlockPin(OCFCertificateInfo _info, char[] _pin) {
        byte [] result = new byte[getPasswordBlockLength(_info)];
        Arrays.fill(result, getPasswordBlockFiller(_info));
        // The low nibble holds the PIN length. A null PIN yields 0x2F followed only by filler
        // bytes.
        result[0] = (byte)(0x20 | (_pin == null ? 15 : _pin.length));
        if (_pin != null) {
            // Works on a copy so the caller's array is not changed; the copy is zeroed at the end.
            char [] pin = new char[_pin.length];
            System.arraycopy(_pin, 0, pin, 0, pin.length); 
            int j = 0;
            // Stops at the end of the block or of the PIN, so digits beyond the fourteenth are
            // dropped rather than written past the array.
            for (int i = 1; i < result.length && j < pin.length; i++) {
                // Only the low four bits of each char are kept, so '0' to '9' become 0 to 9.
                result[i] = (byte)((pin[j++] & 0x0F) << 4); 
                if ( j < pin.length) {
                    result[i] |= (byte)(pin[j++] & 0x0F);
                } else {
                    result[i] |= 0x0F;
                }
            }
            // Clears the copy. The packed result still holds the digits and is returned to the
            // caller.
            Arrays.fill(pin, (char)0);
        }
        return result;
    }

    /**
     * Encoding format.
     * 
     * @return the PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK
     */
    @Override
    public PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
    }

    /**
     * PIN padding filler.
     * 
     * @return 0xFF
     */
    @Override
    public byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        return (byte)0xFF;
    }
    
    /**
     * Returns true.
     * 
     * @return true
     */
    @Override
    protected boolean usesASN1HeaderWithSignHash() {
        return true;
    }
    
    /**
     * Returns the correct hashAlgorithmNames for SHA1 and RIPEMD160, in case
     * of qualified signature SHA256, too.
     * 
     * @return the correct hashAlgorithmNames for SHA1 and RIPEMD160
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(final OCFCertificateInfo _info) {
        // Encryption usage gets an empty list. Signature usage gets SHA1, RIPEMD160 and SHA256.
        // Any other usage gets SHA1 and RIPEMD160 only.
        List c = new ArrayList();
        // A null _info throws NullPointerException here.
        if (_info.getUsage() != Usage.ENC) {
            c.add("SHA1");
            c.add("RIPEMD160");
            if (_info.getUsage() == Usage.SIG) {
                c.add("SHA256");
            }
        }
        return c;
    }
    
    /**
     * overwritten to pass.
     */
    @Override
    protected void adjustForPaddingByte(ResultObject _ro) {
        
    }
    
    /**
     * Searches the tag/length/value data for the given tag and returns its
     * counter value, or -1 if the tag is not present.
     */
    protected int getCounter(String pinName, byte [] data, byte _wich) throws RetryCounterExpiredException {
        // Walks tag-length-value bytes. Each pass reads a tag and a length, which leaves i on the
        // value, and the loop step skips l value bytes to the next tag. On a match the break
        // leaves i on the first value byte.
        int i = 0;
        // A trailing tag without a length byte throws ArrayIndexOutOfBoundsException from the
        // second read.
        for(int l = 0, t = 0; i < data.length; i += l) {
            t = data[i++];
            l = data[i++];
            if(t == _wich) 
                break;
        }
        // An index at or past the end means the tag was not found, or the matching tag is the last
        // byte pair and has no value byte.
        if(i >= data.length)
            return -1;
        // Only the first value byte counts, made unsigned. Example: data 90 01 03 with _wich 0x90
        // returns 3.
        int result = data[i];
        if(result < 0)
            result += 256;
        // A zero counter throws instead of returning 0, with status 6983 used for the message.
        if(result == 0) {
            // retry counter has reached 0
            throw new RetryCounterExpiredException(pinName,
              0x6983,
              APDUCommands.getVerifyErrorMsg(0x6983));
          }
          return result;
    }
    
    /**
     * Retrieve and return the retry count.
     * 
     * @param _channel the channel to the card
     * 
     * @param _info the related certificate info
     * 
     * @return the retry count
     * 
     * @throws RetryCounterExpiredException if the retry counter had already 
     *              been expired
     * 
     * @throws NotYetInitializedException if the card was not yet initialized 
     * 
     * @throws InvalidCardChannelException if the related channel is invalid
     * 
     * @throws CardTerminalException if a communication problem occurs
     * 
     * @throws ResponseCodeException if another response code occurs
     * 
     * @see de.dalrefen.gov2.jca_provider.ocf.cards.GovCS#getRetryCount(opencard.core.service.CardChannel, de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo)
     */
    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info)
    throws RetryCounterExpiredException,
             NotYetInitializedException,
             InvalidCardChannelException,
             CardTerminalException,
             ResponseCodeException {
        // The PIN name is looked up first so that each exception below can name the PIN.
        String pinName = getPinNameForInfo(_info);
        // The command is built from the PIN reference in the info, for example 0x81 for the
        // signature PIN or 1 for the MF PIN.
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
        log.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
        String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // The decoded text is logged only for statuses outside 63Cx. For 63Cx it is still used in
        // the exceptions below.
        if ((res.sw() & 0xFFF0) != 0x63C0) {
            log.debug("RC RESULT : " + message);
        } 
        
        int errorCode = res.sw();
        // Status 6985 is reported as NotYetInitializedException with the decoded text.
        if (errorCode == 0x6985) {
            throw new NotYetInitializedException(pinName, 
                                                 errorCode, 
                                                 message);
        }
        if (errorCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, 
                                                   errorCode, 
                                                   message);
        }
        // 9000 and any other status outside 63C0 to 63CF return -1 instead of a count. For
        // example, 6A88 gives -1.
        if (errorCode == NO_ERROR || (errorCode & 0xFFF0) != 0x63C0) {
            return -1;
        }
        // The low nibble is the number of tries left: 63C3 gives 3. 63C0 gives 0 and throws as
        // expired.
        int retryCounter = errorCode - 0x63C0;
        if (retryCounter == 0) {
            throw new RetryCounterExpiredException(pinName, 
                                                   errorCode, 
                                                   message);
        }
        return retryCounter;
    }        

    /**
     * Create MSE command.
     * 
     * @param _channel the channel to the card
     * 
     * @param _info the related certificate info
     *  
     * @param _type mse purpose type
     * 
     * @param _hashAlgorithm the name of the related hash algorithm (internally
     *                       used algorithm e.g. "SHA1", null for default)
     * 
     * @param algorithmParameters
     *                      (optional) the related AlgorithmParameters or null
     *                      (used for "PSS" as AlgorithmParameters to identify
     *                      salt length)
     *                      
     * @return a {@link CommandAPDU} to forward to the card for MSE command
     * 
     * @throws InvalidCardChannelException if the related channel is invalid
     * 
     * @throws CardTerminalException if a communication problem occurs
     * 
     * @throws ResponseCodeException if the response is not SW 9000
     */
    @Override
    protected CommandAPDU createMSECommand(CardChannel _channel, 
                                                 OCFCertificateInfo _info, 
                                                 int _type, 
                                                 String _hashAlgorithm,
                                                 AlgorithmParameters algorithmParameters) 
                                                 throws InvalidCardChannelException, 
                                                        CardTerminalException,
                                                        ResponseCodeException {
        
        // Only SE_SIGN_HASH reaches the hash path below. SE_DECRYPT returns its own command, and
        // SE_AUTHENTIFY and unknown types return null. If writing the decrypt data raises
        // IOException, the break leaves the switch and the hash path runs.
        switch (_type) {
        case SE_SIGN_HASH:
            break;
        case SE_DECRYPT:
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                // Decrypt data: tag 84, a length one larger than the key ID, then 80 and the key
                // ID bytes. It is returned with MSE_P2_ENCRYPTION_OPERATION without being sent
                // here.
                data.write((byte)0x84);
                data.write(_info.getKeyID().getID().length + 1);
                data.write((byte)0x80);
                data.write(_info.getKeyID().getID());
                return APDUCommands.
                    createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                                                           MSE_P2_ENCRYPTION_OPERATION,
                                                           data.toByteArray());
            } catch (IOException _ex) {
                break;
            }
        case SE_AUTHENTIFY:
            return null;
        default :
            return null;
        }
        
        // Any other or null hash name leaves both bytes at 0, and the commands are still built and
        // sent.
        byte hashAlg = 0;
        byte keyAlg  = 0;
        // Each hash name selects a pair of bytes: hash value 10, 40 or 20 for the first MSE and
        // key algorithm 12, 42 or 22 for the second, which is always the first plus 2.
        if ("SHA1".equals(_hashAlgorithm)) {
            hashAlg = 0x10;
            keyAlg  = 0x12;
        } else if ("SHA256".equals(_hashAlgorithm)) {
            hashAlg = 0x40;
            keyAlg  = 0x42;
        } else if ("RIPEMD160".equals(_hashAlgorithm)) {
            hashAlg = 0x20;
            keyAlg  = 0x22;
        }

        // The hash MSE is sent here and must answer 9000, otherwise ResponseCodeException is
        // thrown. Only the key MSE is returned, for the caller to send.
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write((byte)0x80);
            data.write(0x01);
            data.write(hashAlg);
            CommandAPDU cmd = APDUCommands.
                createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                                                       MSE_P2_HASH_ALGORITHM,
                                                       data.toByteArray());
            log.debug("MSE SET HASH ALGORITHM CMD: " 
                    + HexString.hexify(cmd.getBuffer()));
            ResponseAPDU res = _channel.sendCommandAPDU(cmd);
            
            if (res == null) {
                throw new ResponseCodeException(resources.getString("no_response"));
            }
            if (res.sw() != NO_ERROR) {
                throw new ResponseCodeException(res.sw(), 
                                                "selecting of hash algorithm failed");
            }
            log.debug("MSE SET HASH ALGORITHM RES: " 
                    + HexString.hexify(res.getBuffer()));
            
            // Key MSE data: 84, the key ID length, the key ID, then 80 01 and the key algorithm.
            // For a one-byte key ID and SHA256 that is 84 01 id 80 01 42.
            data = new ByteArrayOutputStream();
            data.write((byte)0x84);
            data.write(_info.getKeyID().getID().length);
            data.write(_info.getKeyID().getID());
            data.write((byte)0x80);
            data.write(0x01);
            data.write(keyAlg);
            return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                                                                       MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
                                                                       data.toByteArray());
        } catch (IOException _ex) {
            // An IOException from the stream writes yields null.
            return null;
        }

        
    }
    
    /**
     * Sends the hash value to the card (PUT HASH) and signs it via GovCS.
     */
    @Override
    protected final ResultObject signHash(CardChannel _channel, 
                                          OCFCertificateInfo _info, 
                                          byte[] _hashValue, 
                                          String _hashAlgorithm,
                                          AlgorithmParameters algorithmParameters) 
                                          throws InvalidCardChannelException, 
                                                 CardTerminalException,
                                                 ResponseCodeException, 
                                                 OperationCancelledException {

        CommandAPDU cmd = null;
        ResponseAPDU res = null;
        
        // PUT HASH
        byte [] buffer = new byte[7 + _hashValue.length];
        // PUT HASH APDU: 00 2A 90 A0, Lc equal to the hash length plus 2, then tag 90 with the
        // hash length and the hash. A 20-byte SHA1 hash gives Lc 0x16 and a 27-byte command.
        // Lengths above 253 do not fit the one-byte Lc.
        buffer[0] = (byte)0x00;
        buffer[1] = (byte)0x2A;
        buffer[2] = (byte)0x90;
        buffer[3] = (byte)0xA0;
        buffer[4] = (byte)(_hashValue.length + 2);
        buffer[5] = (byte)0x90;
        buffer[6] = (byte)_hashValue.length;
        System.arraycopy(_hashValue, 0, buffer, 7, _hashValue.length);
        cmd = new CommandAPDU(buffer);
        log.debug("PUT HASH CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        // A missing response aborts here; a PUT HASH status other than 9000 is returned unsigned.
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("PUT HASH RES  : " + HexString.hexify(res.getBuffer(), false));
        if (res.sw() != NO_ERROR) {
            GovCS.ResultObject ro = new GovCS.ResultObject();
            ro.setResultCode(res.sw());
            return ro;
        }
        
        // Passes null as the hash value to the base signHash; the hash sent by PUT HASH is already
        // on the card.
        return super.signHash(_channel, _info, null, _hashAlgorithm, algorithmParameters);
    }

    /**
     * Builds, without sending it, an extended-length decipher APDU with the fixed header 00 2A 80
     * 86, the same header that decrypt writes.
     */
    @Override
    protected final CommandAPDU createDecryptCommand(byte[] _encryptedBytes, 
                                                     byte _paddingIndicator,
                                                     AlgorithmParameters algorithmParameters) {
        byte[] store;
        // Fixed layout for 256-byte ciphertexts: 4 header bytes, a 3-byte extended Lc of 00 01 01
        // (257 = padding indicator + 256 bytes), the indicator, the data and a 2-byte Le of 01 00,
        // giving 7 + 257 + 2 = 266 bytes.
        int blockSize = 257; 
        store = new byte[7 + blockSize + 2];
        // Pre-filled with 0xFF, so any position not written below stays 0xFF. With a 256-byte
        // input every position is written.
        Arrays.fill(store, (byte)0xFF);
        int i = 0;
        
        // command
        store[i++] = 0x00;
        store[i++] = 0x2A;
        store[i++] = (byte)0x80;
        store[i++] = (byte)0x86;

        // data
        store[i++] = (byte)0x00;
        
        // defined block size
        store[i++] = (byte)(blockSize >> 8 & 0xFF);
        store[i++] = (byte)(blockSize >> 0 & 0xFF);
                
        //padding indicator
        store[i++] = getPaddingIndicator();
        
        // the data to crypt
        System.arraycopy(_encryptedBytes, 0, store, i, _encryptedBytes.length);
        // A ciphertext longer than 256 bytes throws an index exception when it is copied or when
        // Le is written.
        i += _encryptedBytes.length;
        
        // Le 0x0100 asks for 256 response bytes.
        int resultLength = 0x0100;
        store[i++] = (byte)(resultLength >> 8 & 0x00FF);
        store[i++] = (byte)(resultLength >> 0 & 0x00FF);
        
        return new CommandAPDU(store);

    }

    /**
     * Decrypt.
     */
    @Override
    protected GovCS.ResultObject decrypt(final CardChannel _channel,
                                         final OCFCertificateInfo _info,
                                         final byte[] _encryptedBytes,
                                         AlgorithmParameters algorithmParameters) 
                                         throws InvalidCardChannelException, 
                                                ResponseCodeException,
                                                CardTerminalException, 
                                                ResponseCodeException {
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        CommandAPDU cmd = null;
        ResponseAPDU res = null;

        // Builds the same decipher APDU as createDecryptCommand but sizes it to the input. Lc
        // counts the input plus the padding indicator byte, and the extended Le 00 00 asks for the
        // maximum length.
        os.write(0x00);
        os.write(0x2A);
        os.write(0x80);
        os.write(0x86);
        os.write(0x00);
        // Two-byte Lc after the 00 marker byte. A 256-byte ciphertext gives 01 01.
        os.write((byte)((_encryptedBytes.length + 1) >> 8));  // encrypted length
        os.write((byte)(((_encryptedBytes.length + 1) & 0xFF) >> 0));
        os.write(getPaddingIndicator()); // Padding Indikator Byte 
        os.write(_encryptedBytes, 0, _encryptedBytes.length);
        // Extended Le of 00 00.
        os.write(0);
        os.write(0);
        cmd = new CommandAPDU(os.toByteArray());                                    
        log.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);

        // This runs after the decipher response has arrived and before its status is checked. A
        // PC/SC terminal whose name contains "omnikey" or "xx44" in any case gets slot 0 reset. A failing
        // reset is swallowed, so it never replaces the decrypt result or error below.
        if (ctReference.getName().toLowerCase().contains("omnikey") || ctReference.getName().toLowerCase().contains("xx44")) {
            if (PCSCCardTerminal.class.isInstance(ctReference)) {
                try {
                    ((PCSCCardTerminal)ctReference).resetSlot(0);
                } catch (CardTerminalException _ex) {
                    // ignored
                }
            }
        }

        if (res == null) {
          throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false));
        
        // A non-9000 status throws with the decoded security-operation message. The terminal reset
        // above has already run at this point.
        if (res.sw() != NO_ERROR) {
          throw new ResponseCodeException(res.sw(), 
              APDUCommands.getPerformSecurityOperationErrorMsg(res.sw()));
        }
        
        // The result keeps status 9000 and the raw data. The data is replaced below only when it
        // starts with 00 02.
        GovCS.ResultObject ro = new GovCS.ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());
        // strip block type 2 padding (00 02 ... 00)
        byte[] b = (byte[])ro.getResultData();
        // Data shorter than three bytes, or not starting with 00 02, is returned unchanged.
        if (b != null && b.length >= 3) {
          if ((b[0] == 0x00) && (b[1] == 0x02)) {
            // Scans from index 2 for the first 00 separator. Example: 00 02 A1 B2 C3 00 D4 E5 has
            // its separator at 5, so the result is the 8 - 5 - 1 = 2 bytes D4 E5.
            int i = 2;
            for (int count = b.length; i < count; i++) {
              if (b[i] == 0x00) 
                break;
            }
            // If no separator follows the padding, this throws instead of returning padded data.
            if (i >= b.length) {
              throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
            }
            byte[] bb = new byte[b.length - i - 1]; 
            System.arraycopy(b, i + 1, bb, 0, bb.length);
            ro.setResultData(bb);
          }
        } 
      
        return ro;

    }

    /**
     * Creates the authentication command including the hash value to sign.
     * 
     * @param _hashValue the related hash value to sign.
     * 
     * @param algorithmParameters
     *                      (optional) the related AlgorithmParameters or null
     *                      (used for "PSS" as AlgorithmParameters to identify
     *                      salt length)
     *                      
     * @return the command apdu
     */
    @Override
    protected final CommandAPDU createAuthentifyCommand(final byte [] _hashValue,
                                                        AlgorithmParameters algorithmParameters) {
        // Short APDU 00 2A 86 80 with Lc equal to the hash length, then the hash and a trailing Le
        // of 0. A 20-byte hash gives 26 bytes. Hash lengths above 255 do not fit the one-byte Lc.
        byte[] store = new byte[6 + _hashValue.length];
        store[0] = 0x00;
        store[1] = 0x2A;
        store[2] = (byte)0x86;
        store[3] = (byte)0x80;
        store[4] = (byte)_hashValue.length;
        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        store[store.length - 1] = 0; // Expected
        return new CommandAPDU(store);
    }

    
    /**
     * Sets the hash algorithm, puts the hash value and sets the key
     * before signing via GovCS.
     */
    @Override
    protected GovCS.ResultObject authentify(CardChannel _channel,
                                            OCFCertificateInfo _info, 
                                            byte[] _hashValue, 
                                            String _hashAlgorithm,
                                            AlgorithmParameters algorithmParameters) 
                                            throws InvalidCardChannelException, 
                                                   ResponseCodeException, 
                                                   CardTerminalException, 
                                                   ResponseCodeException, 
                                                   OperationCancelledException {
        // SET HASH ALG
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Hash-algorithm MSE data: tag 89, length 2, then 14 and either 10 for SHA1 or 20 for
        // RIPEMD160. Any other name adds no algorithm byte.
        data.write(0x89);
        data.write(0x02);
        data.write(0x14);
        if ("SHA1".equals(_hashAlgorithm)) {
            data.write(0x10);
        } else if ("RIPEMD160".equals(_hashAlgorithm)) {
            data.write(0x20);
        }
        CommandAPDU cmd = APDUCommands.
            createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                                                   MSE_P2_HASH_ALGORITHM,
                                                   data.toByteArray());
        ResponseAPDU res = null;
        // For SHA1 this MSE is built but not sent. For any other name it is sent and its status is
        // only logged.
        if (!"SHA1".equals(_hashAlgorithm)) {
            log.debug("MSE CMD (SET HASH ALG) : " + HexString.hexify(cmd.getBuffer(), false));
            res = _channel.sendCommandAPDU(cmd);
            if (res == null) {
                throw new ResponseCodeException(resources.getString("no_response"));
            }
            log.debug("MSE RES (SET HASH ALG) : " + HexString.hexify(res.getBuffer(), false));
        }
        
        // PUT HASH
        byte [] buffer = new byte[7 + _hashValue.length];
        // Same PUT HASH bytes as signHash: 00 2A 90 A0, Lc equal to the hash length plus 2, then
        // 90 and the hash length before the hash.
        buffer[0] = (byte)0x00;
        buffer[1] = (byte)0x2A;
        buffer[2] = (byte)0x90;
        buffer[3] = (byte)0xA0;
        buffer[4] = (byte)(_hashValue.length + 2);
        buffer[5] = (byte)0x90;
        buffer[6] = (byte)_hashValue.length;
        System.arraycopy(_hashValue, 0, buffer, 7, _hashValue.length);
        cmd = new CommandAPDU(buffer);
        log.debug("PUT HASH CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("PUT HASH RES  : " + HexString.hexify(res.getBuffer(), false));
        // A non-9000 PUT HASH status ends the call with a result carrying that status, before any
        // key MSE or signing.
        if (res.sw() != NO_ERROR) {
            GovCS.ResultObject ro = new GovCS.ResultObject();
            ro.setResultCode(res.sw());
            return ro;
        }
        
        // A null response aborts, and a PUT HASH status other than 9000 is returned above; the MSE
        // statuses are logged, not checked. The catch is there because
        // ByteArrayOutputStream.write(byte[]) is declared with IOException.
        try {
            // MANAGE SECURITY ENVIRONMENT
            data = new ByteArrayOutputStream();
            // Key MSE data: 84, the key ID length, the key ID, then 89 03 13 23 and 10 or 20 for
            // the hash. For a one-byte key ID with SHA1: 84 01 id 89 03 13 23 10.
            data.write((byte)0x84);
            data.write(_info.getKeyID().getID().length);
            data.write(_info.getKeyID().getID());
            
            data.write(0x89);
            data.write(0x03);
            data.write(0x13);
            data.write(0x23); 
            if ("SHA1".equals(_hashAlgorithm)) {
                data.write(0x10);
            } else if ("RIPEMD160".equals(_hashAlgorithm)) {
                data.write(0x20);
            }
            
            cmd = APDUCommands.
                createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                                                       MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
                                                       data.toByteArray());
        
            log.debug("MSE CMD (SET KEY ALG) : " + HexString.hexify(cmd.getBuffer(), false));
            res = _channel.sendCommandAPDU(cmd);
            if (res == null) {
                throw new ResponseCodeException(resources.getString("no_response"));
            }
            log.debug("MSE RES (SET KEY ALG) : " + HexString.hexify(res.getBuffer(), false));
        } catch (IOException _ex) {
            // ignored
        }

        // After the two or three commands above, the base signHash runs with a null hash value.
        return super.signHash(_channel, _info, null, _hashAlgorithm, algorithmParameters);
    }    
    
    /**
     * Variant of authentify that uses tag 80 01 instead of the 89 data objects. The hash MSE also
     * maps SHA256 to 40, and the key MSE writes 10 for SHA1, 20 for RIPEMD160 and no byte
     * otherwise. The order is the same: optional hash MSE, PUT HASH, key MSE, then base signHash
     * with null.
     */
    protected GovCS.ResultObject authentify2(CardChannel _channel,
            OCFCertificateInfo _info, 
            byte[] _hashValue,
            String _hashAlgorithm,
            AlgorithmParameters algorithmParameters) 
                                                    throws InvalidCardChannelException, 
                                                           ResponseCodeException, 
                                                           CardTerminalException,
                                                           ResponseCodeException,
                                                           OperationCancelledException {
        
        // SET HASH ALG
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Hash MSE data: 80 01 and the algorithm byte 10, 40 or 20.
        data.write(0x80);
        data.write(0x01);
        if ("SHA1".equals(_hashAlgorithm)) {
            data.write(0x10);
        } else if ("SHA256".equals(_hashAlgorithm)) {
            data.write(0x40);
        } else if ("RIPEMD160".equals(_hashAlgorithm)) {
            data.write(0x20);
        }
        CommandAPDU cmd = APDUCommands.
            createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                                                   MSE_P2_HASH_ALGORITHM,
                                                   data.toByteArray());
        ResponseAPDU res = null;
        // As in authentify, SHA1 skips sending this MSE; other names send it and only log the
        // status.
        if (!"SHA1".equals(_hashAlgorithm)) {
            log.debug("MSE CMD (SET HASH ALG) : " + HexString.hexify(cmd.getBuffer(), false));
            res = _channel.sendCommandAPDU(cmd);
            if (res == null) {
                throw new ResponseCodeException(resources.getString("no_response"));
            }
            log.debug("MSE RES (SET HASH ALG) : " + HexString.hexify(res.getBuffer(), false));
        }
        
        // PUT HASH
        byte [] buffer = new byte[7 + _hashValue.length];
        buffer[0] = (byte)0x00;
        buffer[1] = (byte)0x2A;
        buffer[2] = (byte)0x90;
        buffer[3] = (byte)0xA0;
        buffer[4] = (byte)(_hashValue.length + 2);
        buffer[5] = (byte)0x90;
        buffer[6] = (byte)_hashValue.length;
        System.arraycopy(_hashValue, 0, buffer, 7, _hashValue.length);
        cmd = new CommandAPDU(buffer);
        log.debug("PUT HASH CMD : " + HexString.hexify(cmd.getBuffer(), false));
        res = _channel.sendCommandAPDU(cmd);
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response"));
        }
        log.debug("PUT HASH RES  : " + HexString.hexify(res.getBuffer(), false));
        // A non-9000 PUT HASH status is returned in a result without signing.
        if (res.sw() != NO_ERROR) {
            GovCS.ResultObject ro = new GovCS.ResultObject();
            ro.setResultCode(res.sw());
            return ro;
        }
        
        // The catch covers only the declared IOException of write(byte[]). ResponseCodeException
        // still propagates to the caller.
        try {
            // MANAGE SECURITY ENVIRONMENT
            data = new ByteArrayOutputStream();
            // The key-ID block followed by 80 01 and the algorithm byte. For RIPEMD160 and a
            // one-byte ID: 84 01 id 80 01 20.
            data.write((byte)0x84);
            data.write(_info.getKeyID().getID().length);
            data.write(_info.getKeyID().getID());
            
            data.write(0x80);
            data.write(0x01);
            if ("SHA1".equals(_hashAlgorithm)) {
                data.write(0x10);
            } else if ("RIPEMD160".equals(_hashAlgorithm)) {
                data.write(0x20);
            }
            
            cmd = APDUCommands.
                createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                                                       MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
                                                       data.toByteArray());
        
            log.debug("MSE CMD (SET KEY ALG) : " + HexString.hexify(cmd.getBuffer(), false));
            res = _channel.sendCommandAPDU(cmd);
            if (res == null) {
                throw new ResponseCodeException(resources.getString("no_response"));
            }
            log.debug("MSE RES (SET KEY ALG) : " + HexString.hexify(res.getBuffer(), false));
        } catch (IOException _ex) {
            // ignored
        }

        // As in the other signing paths, the hash already sent by PUT HASH is not passed again.
        return super.signHash(_channel, _info, null, _hashAlgorithm, algorithmParameters);
    }
    
    /**
     * Synchronized on this service, so concurrent reset calls on the same instance run one after
     * the other.
     */
    @Override
    public synchronized void reset() {
        
        // With no card present there is nothing to send, and the method returns without creating a
        // channel.
        if (!super.isCardPresent()) {
            return;
        }
        
        // A new channel manager is created for each call. destroy in the finally block releases it
        // whether or not the command succeeds.
        CardChannelManager cardChannelManager = new CardChannelManager();
        // Any exception from init, from the send or from setState is swallowed here.
        try {

            CardChannel channel = cardChannelManager.init(this);    
            // Sends the fixed MANAGE SECURITY ENVIRONMENT command 00 22 F3 01 (ISO 7816 INS 22)
            // and ignores its response, then clears the channel state.
            channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 01")));
            channel.setState(null);
            
        } catch (Exception _ex) {
            // ignored
        } finally {
            cardChannelManager.destroy();
        }
    }

}
