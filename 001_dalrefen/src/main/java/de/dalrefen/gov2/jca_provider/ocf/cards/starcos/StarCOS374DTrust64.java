/*
 * Models one family of signature cards for the card-access layer. It builds the in-memory tree of
 * applications, PINs, keys and certificate files, and it supplies the card's PIN, hash and
 * authentication-command settings. The constructor's staple-sign and multi-sign flags decide
 * whether the signature key is treated as ECC or RSA, and that choice drives createQESApp and
 * isRSA. createCardInt assembles the tree by calling createQESApp and createDFCerts, which reuse
 * the same fixed object IDs so that the key and its certificate file point at each other.
 * readIssuerFromATR recognises the card by looking for the issuer constant given by the subclass
 * in token info read from the card.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GDCardHelper;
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
import java.util.Collections;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CommandAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StarCOS374DTrust64 extends StarCOS374 {
    
    
    /**
     * Display names for the signature key; createQESApp picks one of the two by the rsa flag.
     */
    private static final String NAME_QES_SIGNATURE_KEY_RSA = "QES SignatureKey RSA";
    private static final String NAME_QES_SIGNATURE_KEY_EC = "QES SignatureKey ECC";
    
    /**
     * Identifiers are written as spaced hex for readability and have their spaces removed when the
     * class loads, so the stored values are plain hex strings.
     */
    public static final String AID_CIA = "E8 28 BD 08 0F A0 00 00 01 67 45 53 49 47 4E".replace(" ", "");
    public static final String DF_CERTS_FID = "01 03".replace(" ", "");
    
    
    public static final String AID_QES = "D2 76 00 00 66 01".replace(" ", "");
    
    /**
     * File IDs of the user, CA and root certificates inside the certificate DF. createDFCerts uses
     * all three as child-file references, and createQESApp uses the user certificate ID as well.
     */
    public static final String DF_CERTS_EF_C_CH_QES = "02 01".replace(" ", "");
    public static final String DF_CERTS_EF_CA_CA_QES = "02 02".replace(" ", "");
    public static final String DF_CERTS_EF_CA_RCA_QES = "02 03".replace(" ", "");
    
    /**
     * PINID_CH is the card-level PIN placed under the MF in createCardInt. PINID_CH_DS is the
     * signature PIN of the QES application.
     */
    private static final byte PINID_CH = 0x06;
    private static final byte PINID_CH_DS = (byte) 0x81;
    
    /**
     * Key references on the card; createQESApp uses the first when rsa is set and the second
     * otherwise.
     */
    private static final String KEYID_CH_DS_RSA = "91";
    private static final String KEYID_CH_DS_ECC = "a1";
    
    /**
     * Returned as both the minimum and the maximum initial PIN length, so the allowed range
     * collapses to the single value 5.
     */
    private static final Integer INIT_LENGTH = 5;
    
    private static final Log LOG = LogFactory.getLog(StarCOS374DTrust64.class);
    
    protected String displayName;

    /**
     * Compared with the token info in readIssuerFromATR; each subclass passes its own token label
     * here.
     */
    private final String cardIssuerConstant;

    protected boolean stapleSign;

    protected boolean multiSign;

    private final boolean issuerReadRequired;

    /**
     * Set once in the constructor, and rsa is always the negation of ecc, so exactly one of the
     * two is true.
     */
    private boolean ecc;

    private boolean rsa;
    
    protected StarCOS374DTrust64() {
        this("D-Trust64", "", false, false, Card.CardTypeEnum.DTRUST_61_STANDARD_RSA, true);
    }
    
    /**
     * Passes the card type and a fixed hex pattern to the superclass. ecc becomes true when either
     * signing flag is set. For example, the multicard subclass passes multiSign=true, which gives
     * ecc=true and rsa=false, while the standard subclass passes both flags false and so gets
     * rsa=true.
     */
    public StarCOS374DTrust64(String displayName, String cardIssuerConstant, boolean stapleSign, boolean multiSign, Card.CardTypeEnum cardType, boolean issuerReadRequired) {
        super(cardType, "80 58 44 54 52 20 56 31 2e 31".replace(" ", ""));
        this.cardIssuerConstant = cardIssuerConstant;
        this.displayName = displayName;
        this.stapleSign = stapleSign;
        this.multiSign = multiSign;
        this.ecc = stapleSign || multiSign;
        this.rsa = !ecc;
        this.issuerReadRequired = issuerReadRequired;
    }
    
    @Override
    public final String getDisplayName() {
        return this.displayName;
    }

    @Override
    public final boolean isMultiSign() {
        return this.multiSign;
    }

    @Override
    public boolean isStapleSign() {
        // Staple signing counts as enabled when the constructor flag is set or when GovCS reports
        // it for this card.
        return this.stapleSign || GovCS.isStapleSign(this);
    }

    @Override
    protected final boolean isIssuerReadRequired() {
        return this.issuerReadRequired;
    }

    @Override
    protected String getIssuerConstant() {
        return this.cardIssuerConstant;
    }
    
    @Override
    protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean syncKeys) throws CardServiceException {
        // The inherited initialisation runs first. Then the QES application is probed for support
        // of references 3 and 4 against the signature and authentication algorithm maps, and the
        // result is written to the debug log.
        super.initialize(scheduler, smartcard, syncKeys);
        GDCardHelper.CheckAlgAnalyzer qesAlgAnalyzer = new GDCardHelper.CheckAlgAnalyzer(this, StarCOS374DTrust64.AID_QES, StarCOS374.MAP_SIG_ALGORITHM_PKCS1V15, StarCOS374.MAP_SIG_ALGORITHM_PKCS1PSS, StarCOS374.MAP_SIG_ALGORITHM_DINSIG, StarCOS374.MAP_SIG_ALGORITHM_ECDSA, MAP_AUT_ALGORITHM, null, ASYMMETRIC_KEY_IDENTIFIER);
        qesAlgAnalyzer.checkAlgSuppport((byte) 3);
        qesAlgAnalyzer.checkAlgSuppport((byte) 4);
        LOG.debug("qes signature key algorithms:");
        qesAlgAnalyzer.dumpAlgorithms();
    }
    
    @Override
    protected final String readIssuerFromATR(CardChannel channel) {
        // Matching is a substring test on token info read through the superclass, not an exact
        // comparison. Without a match the method returns an empty string.
        String readIssuerFromATR = super.readPKCS15TokenInfoFromCard(channel);
        String issuerConstant = "";
        if (readIssuerFromATR.contains(this.cardIssuerConstant)) {
            issuerConstant = this.cardIssuerConstant;
            try {
                // After a match the master file is selected again. A failure is only logged, so
                // the recognised issuer constant is still returned.
                selectMasterFile(channel);
            } catch (Exception e) {
                LOG.debug("select MF failed: " + e.getMessage(), e);
            }
        }
        LOG.debug("card identification: " + issuerConstant);
        return issuerConstant;
    }

    /**
     * Returned by getStapleSignCounter only when the stapleSign constructor flag is true. It is
     * protected, so subclasses can set a different count.
     */
    protected Integer stapleSignCounter = 250;
    
    @Override
    public final Integer getStapleSignCounter() {
        // Yields the own counter (250 by default) when the flag is set. If only GovCS enables
        // staple signing, it yields MAXIMUM_COUNT_OF_STAPLE_SIGNATURES. Otherwise it yields null,
        // which means staple signing is not supported.
        Integer result = null;
        if (stapleSign) {
            result = stapleSignCounter;
        } else if (isStapleSign()) {
            result = MAXIMUM_COUNT_OF_STAPLE_SIGNATURES;
        }
        return result;
    }
    
    @Override
    protected final Card createCardInt(Terminal pTerminal, int pSlotID) {
        // Only the card ID comes from the registry. All object IDs below are fixed per card and
        // are told apart by the card ID they are created with.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

        long idOfMFApplication = 1000000;
        long idOfPinCH = 2000000;
        byte pinID = PINID_CH;
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // The card-level PIN lives in the MF and is bound to no keys, as shown by the empty key-ID
        // array.
        CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK, "PIN.CH", idOfPinCH,  CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[0]);                    
        
        CardApplication applicationQES = createQESApp(pTerminal.getID(), pSlotID, idOfCard, idOfMFApplication);
        CardApplication dfCerts = createDFCerts(pTerminal.getID(), pSlotID, idOfCard, idOfMFApplication);

        
        
        // The MF manager owns the QES application, the certificate DF and the card-level PIN. The
        // MF application built next wraps this manager as the root of the card.
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationQES);
        mfManager.put(dfCerts);
        mfManager.putPin(pinCH);

        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.MF.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        // The card name is the display name, a hyphen and the card ID, for example "StarCOS 3.7.4
        // - D-Trust 6.4 Seal Standard RSA-7" for card ID 7.
        return new CardImpl(getDisplayName() + "-" + idOfCard, idOfCard, cardType.getType(), super.getCard(), mfApplication, pTerminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
    }
    
    private CardApplication createQESApp(long terminalID, int slotID, long idOfCard, long idOfMFApplication) {
 
        final String aid = AID_QES;
        // Certificate ID 3000001 and key ID 4000001 must equal the IDs used in createDFCerts,
        // because the key names the certificate file there and that file names the key back.
        final long idOfApplication = 1000001;
        final long idOfPinSig = 2000001;
        final long idOfCerSig = 3000001;
        final long idOfKeySig = 4000001;
        
        KeyID keyidSig = new KeyID(rsa ? KEYID_CH_DS_RSA : KEYID_CH_DS_ECC);
        byte pinidSig = PINID_CH_DS;
        
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
        
        
        FileReference cerRefSig = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_C_CH_QES);
        FileEntry fileEntrySig = new FileEntry(dirRefApp, cerRefSig);

        // The signature PIN is bound to the signature key through idOfKeySig, so the key can
        // locate the PIN that unlocks it.
        CardPin pinSig = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPinSig,  CardPin.CardPinTypeEnum.PIN.getType(), fileEntrySig, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), pinidSig, new long[]{ idOfKeySig });
        
        // generate object-manager and applications
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

        // generate application signature
        CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntrySig, managerApp, idOfCard, idOfMFApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance());
        
        // add Pin
        applicationApp.putPin(pinSig);


        // Marks this certificate as the user (end-entity) entry with signature usage, linking
        // card, PIN, certificate and key by their IDs.
        OCFCertificateInfo infoSig = new OCFCertificateInfo(idOfCard, idOfPinSig, idOfCerSig, idOfKeySig, OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.SIG, new long[0]);

        final CardKey keySig;
        // Both branches create the key with the same IDs and links. They differ only in the key
        // name and in the algorithm provider, which is RSA-capable for RSA and EC for ECC.
        if (rsa) {
            keySig = new CardKeyImpl(Disposeable.NO_LOCK, NAME_QES_SIGNATURE_KEY_RSA, idOfKeySig, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), fileEntrySig, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), infoSig, new long[]{idOfCerSig}, new long[0], new long[] { idOfPinSig }, keyidSig);
            
            final AlgorithmProvider<OCFPrivateKey> algorithmProviderSig = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Collections.singletonList(UsageRelated.Usage.SIGNATURE));
            keySig.setAlgorithmProvider(algorithmProviderSig);
        } else if (ecc) {
            keySig = new CardKeyImpl(Disposeable.NO_LOCK, NAME_QES_SIGNATURE_KEY_EC, idOfKeySig, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), fileEntrySig, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), infoSig, new long[]{idOfCerSig}, new long[0], new long[] { idOfPinSig }, keyidSig);
            
            final AlgorithmProvider<OCFPrivateKey> algorithmProviderSig = createDefaultECAlgorithmProviderSignature(Collections.singletonList(UsageRelated.Usage.SIGNATURE));
            keySig.setAlgorithmProvider(algorithmProviderSig);
        } else {
            throw new IllegalArgumentException("no rsa and no ecc key indicated");
        }
        applicationApp.putKey(keySig);

        
        return applicationApp;

        
    }

    private CardApplication createDFCerts(long terminalID, int slotID, long idOfCard, long idOfMFApplication) {
        final String aid = DF_CERTS_FID;
        // ID 3000001 is shared with the QES key's certificate reference, and 3000003 and 3000004
        // are the CA and root certificate files.
        final long idOfApplication = 1000003;
        final long idOfFileSigCer = 3000001;
        final long idOfFileSigCA = 3000003;
        final long idOfFileSigRCA = 3000004;

        final long idOfKeySig = 4000001;
        
        final FileReference dirRefApp = new FileReference(SELECT_P1_CHILD_DIRECTORY, aid);
        

        
        final FileReference cerRefCchQES = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_C_CH_QES);
        final FileEntry fileEntryCchQES = new FileEntry(dirRefApp, cerRefCchQES);
       
        final FileReference cerRefCcaCAqes = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_CA_CA_QES);
        final FileEntry fileEntryCcaCAqes = new FileEntry(dirRefApp, cerRefCcaCAqes);
        
        final FileReference cerRefCcaRCAqes = new FileReference(SELECT_P1_CHILD_FILE, DF_CERTS_EF_CA_RCA_QES);
        final FileEntry fileEntryCcaRCAqes = new FileEntry(dirRefApp, cerRefCcaRCAqes);
                
        
        
        // The CA and root entries have no PIN or key of their own, so -1 stands for "none" in
        // those positions and the usage is null.
        OCFCertificateInfo infoSigCA = new OCFCertificateInfo(idOfCard, -1L, idOfFileSigCA, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo infoSigRCA = new OCFCertificateInfo(idOfCard, -1L, idOfFileSigRCA, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        
        // add file pointing to signature certificate
        CardFile fileSigCer =  new CardFileImpl(Disposeable.NO_LOCK, "cerQES", idOfFileSigCer,  CardFile.CardFileTypeEnum.TRANSPARENT.getType(),fileEntryCchQES, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), idOfKeySig);
        // Unlike the user certificate file, which links back to key 4000001, the CA and root files
        // pass -1 as key ID and instead carry their chain-entry info.
        CardFile fileSigCA =  new CardFileImpl(Disposeable.NO_LOCK, "caQES", idOfFileSigCA,  CardFile.CardFileTypeEnum.TRANSPARENT.getType(),fileEntryCcaCAqes, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoSigCA);
        CardFile fileSigRCA =  new CardFileImpl(Disposeable.NO_LOCK, "rcaQES", idOfFileSigRCA,  CardFile.CardFileTypeEnum.TRANSPARENT.getType(),fileEntryCcaRCAqes, idOfCard, idOfApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance(), -1L, infoSigRCA);
        
        // generate object-manager and applications
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        
        // generate application signature
        CardApplication applicationApp = new CardApplicationImpl(aid, idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(), CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}), fileEntryCcaRCAqes, managerApp, idOfCard, idOfMFApplication, terminalID, slotID, this, CardObjectRegistryImpl.getInstance());

        applicationApp.putFile(fileSigCer);
        applicationApp.putFile(fileSigCA);
        applicationApp.putFile(fileSigRCA);
        
        return applicationApp;
    }
    
    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo c) {
        // The initial PIN length has the same value as the minimum below, so an initial PIN must
        // be exactly INIT_LENGTH characters long.
        return INIT_LENGTH;
    }

    @Override
    public final Integer getMinPINLengthInit(OCFCertificateInfo c) {
        return INIT_LENGTH;
    }
        
    @Override
    public final int getPasswordBlockLength(OCFCertificateInfo c) {
        // PINs are placed in an 8-byte block, and getPasswordBlockFiller gives 0xFF as the filler
        // byte.
        return 8;
    }
    
    @Override
    protected byte[] getPaddedPIN(OCFCertificateInfo c, char[] pin) {
        // The padding is done entirely by the encoder returned by getPinEncoder, so changing that
        // encoder changes the bytes sent to the card.
        return getPinEncoder(c).encode(pin);
    }    
    
    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo c) {
        return PinEncoder.ENCODER_T50;
    }

    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo c) {
        return (byte) 0xFF;
    }
    
    @Override
    public final int getMinPINLength(OCFCertificateInfo c) {
        // Minimum and maximum are both 8, so the regular PIN has a fixed length of 8.
        return 8;
    }
    
    @Override
    public int getMaxPINLength(OCFCertificateInfo c) {
        return 8;
    }    
    
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo certInfo) {
        // Offered hash names are fixed and do not depend on the certificate passed in.
        return List.of("SHA256", "SHA512", "SHA384", "SHA224");
    }

    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        return false;
    }

    @Override
    protected CommandAPDU createAuthentifyCommand(byte[] preparedData, AlgorithmParameters algorithmParameters) {
        final byte[] store;
        // Layout: a 4-byte header, one Lc byte, the data, then one Le byte, which is 6 bytes plus
        // the data. For 32 bytes of data the array has 38 bytes, store[4] is 0x20 and store[37] is
        // 0x00.
        store = new byte[6 + preparedData.length];
        store[0] = (byte) 0x00;
        // Instruction byte 0x88 is INTERNAL AUTHENTICATE in ISO 7816-4, sent with CLA, P1 and P2
        // set to zero.
        store[1] = (byte) 0x88;
        store[2] = (byte) 0x00;
        store[3] = (byte) 0x00;
        // Lc is a single byte, so this short-APDU form holds the data length only up to 255.
        store[4] = (byte) preparedData.length;
        System.arraycopy(preparedData, 0, store, 5, preparedData.length);
        // An Le of 0x00 asks the card for a response of up to the maximum short length.
        store[store.length - 1] = (byte) 0x00;
        return new CommandAPDU(store);
    }    
    
    @Override
    protected boolean isRSA() {
        // Follows the constructor flags. It is true exactly when neither staple-sign nor
        // multi-sign was requested.
        return rsa;
    }       
}
