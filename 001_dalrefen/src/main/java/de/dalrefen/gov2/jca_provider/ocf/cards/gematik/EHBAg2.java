/*
 * Describes one smart-card type to the OCF-based provider: it probes the inserted card with APDUs
 * and builds the in-memory tree of applications, PINs, certificate files and keys through which
 * the card is addressed. initialize and readIssuerFromATR select applications by name, read the EF
 * with file ID D005 and turn its ASN.1 content into a signature count that drives the staple-sign
 * flag and counter. createCardInt then assembles an MF application holding a QES application, an
 * ESign application and a PIN at MF level, all linked by numeric ids and the shared
 * CardObjectRegistryImpl instance. The remaining overrides fix the PIN lengths, PIN block coding,
 * offered hash names and the INTERNAL AUTHENTICATE command for this card type.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.gematik;

import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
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

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.util.Collections;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EHBAg2 extends EHBAg2Service {

    /**
     * Application name selected by readIssuerFromATR; only the status word of that SELECT decides
     * whether the card counts as this type.
     */
    private static final String AID_HPA = "D27600014602";

    /**
     * File ID of the EF read by evaluateSignatureCount; it is selected relative to the application
     * chosen just before it, not from the MF.
     */
    private static final String DF_QES_FID_EF_SSEC = "D005";

    /**
     * Card-side PIN reference handed to the MF-level PIN.CH object in createCardInt.
     */
    private static final byte PINID_CH = 0x1;

    private static final String NAME_QES_SIGNATURE_KEY_RSA = "QESRSASignatureKey";

    private static final String NAME_QES_SIGNATURE_KEY_EC = "QESECSignatureKey";

    /**
     * Card-side PIN reference of the Signatur-PIN created inside the QES application.
     */
    private static final byte PINID_QES1 = (byte) 0x81;

    /**
     * Used both as the SELECT-by-name value of the ESign application's directory reference and as
     * that application's object name.
     */
    private static final String AID_EA = "a000000167455349474e";

    /**
     * Returned as both the minimum and the maximum initial PIN length, so an initial PIN must have
     * exactly five characters.
     */
    private static final Integer INIT_LENGTH = 5;

    private static final Log LOG = LogFactory.getLog(EHBAg2.class);

    protected String displayName;

    /**
     * Set only by initialize from the signature count; isStapleSign also answers true through
     * GovCS when this flag is false.
     */
    protected boolean stapleSign;

    protected boolean multiSign;

    /**
     * Final and set once by the constructor; the public constructor passes true, subclasses choose
     * their own value.
     */
    private final boolean issuerReadRequired;

    /**
     * Returned by getIssuerConstant and by a successful readIssuerFromATR, even when a subclass
     * passes a different display name.
     */
    protected static final String ISSUER_CONSTANT_EHBA = "eHBA";

    /**
     * Default setup with the issuer constant as display name and the issuer read enabled.
     */
    public EHBAg2() {
        this(ISSUER_CONSTANT_EHBA, true);
    }

    /**
     * Lets subclasses reuse this card layout under another display name and decide whether the
     * issuer has to be read; the card type passed to the superclass stays EHBA_G2 either way.
     */
    protected EHBAg2(final String displayName, final boolean issuerReadRequired) {
        super(Card.CardTypeEnum.EHBA_G2);
        this.displayName = displayName;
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

    /**
     * True when initialize found more than one signature or when GovCS reports staple signing for
     * this instance; either source is enough.
     */
    @Override
    public boolean isStapleSign() {
        return this.stapleSign || GovCS.isStapleSign(this);
    }

    @Override
    protected final boolean isIssuerReadRequired() {
        return this.issuerReadRequired;
    }

    /**
     * Not overridable-final, so subclasses may report another issuer constant while keeping the
     * rest of the layout.
     */
    @Override
    protected String getIssuerConstant() {
        return ISSUER_CONSTANT_EHBA;
    }

    /**
     * Runs the inherited setup first and then asks the card how many signatures it supports, so
     * getStapleSignCounter reflects the card only after this method has run.
     */
    @Override
    protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking) throws CardServiceException {
        super.initialize(scheduler, smartcard, blocking);
        CardChannel cardChannel = null;
        try {
            // A channel of its own is allocated for the probe and handed back in the finally
            // block; without that release the scheduler would keep the channel assigned to this
            // service.
            cardChannel = scheduler.allocateCardChannel(this, false);
            // Example: a count of 5 sets stapleSign true and the counter to 5; a count of 1, or 0
            // read from the card, sets stapleSign false and the counter to 1.
            final int sigs = evaluateSignatureCount(cardChannel);
            if (sigs > 1) {
                LOG.info("staple supported");
                this.stapleSign = true;
                this.stapleSignCounter = sigs;
            } else {
                this.stapleSign = false;
                this.stapleSignCounter = 1;
            }
        } catch (IOException e) {
        } finally {
            // The null check covers an allocation that threw before a channel was returned.
            if (cardChannel != null) {
                scheduler.releaseCardChannel(cardChannel);
            }
        }
    }

    /**
     * Has three outcomes: null when the card rejects the SELECT of AID_HPA, the issuer constant
     * after a successful SELECT, and the empty string when any exception is thrown on the way.
     */
    @Override
    protected final String readIssuerFromATR(final CardChannel channel) {
        String issuer = "";
        try {
            // ISO 7816-4 SELECT (INS A4) by name with P1 04, and P2 0C asks for no response data,
            // so only the status word is checked.
            ResponseAPDU r = channel.sendCommandAPDU(new GISOCommandAPDU((byte) 0x00, (byte) 0xa4, (byte) 0x04, (byte) 0x0c, HexUtil.parse(AID_HPA)));
            if (r.sw() != NO_ERROR) {
                return null;
            }
            // The count is only logged here and not stored; the extra SELECTs it sends may leave a
            // different application selected on the card than AID_HPA.
            final int sigs = evaluateSignatureCount(channel);
            if (sigs > 1) {
                LOG.info("staple supported");
            }
            // Reached only after the SELECT succeeded and the count probe returned without
            // throwing.
            issuer = ISSUER_CONSTANT_EHBA;
        } catch (final Exception e) {
            LOG.debug("failed to read card informations: " + e.getMessage(), e);
        }
        LOG.debug("card identification: " + issuer);
        return issuer;
    }

    /**
     * Finds the number of signatures the card allows by selecting the application D2 76 00 00 66
     * 01, then the EF D005 inside it, and parsing that file as ASN.1; an IOException from the
     * channel or the file read propagates to the caller.
     */
    private int evaluateSignatureCount(final CardChannel channel) throws IOException {
        int sigs = 1; // wenn nix anderes gefunden wird immer eins anneheen, um auch alte eHBA unterstuetzen.
        ResponseAPDU r = channel.sendCommandAPDU(new GISOCommandAPDU((byte) 0x00, (byte) 0xa4, (byte) 0x04, (byte) 0x0c, HexUtil.parse("D2 76 00 00 66 01")));
        if (r.sw() != NO_ERROR) {
            return sigs; // Wenn es die Applikation nicht per Name gibt, dann ists alt
        }
        // P1 02 selects an EF below the current DF, which is why this SELECT must follow the
        // application SELECT above.
        r = channel.sendCommandAPDU(new GISOCommandAPDU((byte) 0x00, (byte) 0xa4, (byte) 0x02, (byte) 0x0c, HexUtil.parse(DF_QES_FID_EF_SSEC)));
        if (r.sw() != NO_ERROR) {
            return sigs; // Wenn es die Datei EF_SSEC nicht gibt, dann ists alt
        }
        // readFileBytesFromCard is inherited and reads the EF just selected through the same
        // channel.
        final byte[] ssecBytes = readFileBytesFromCard(channel, DF_QES_FID_EF_SSEC);
        final ASN1 asn1SSEC = new ASN1(ssecBytes);
        final int childCount = asn1SSEC.getChildElementCount();
        ASN1 child;
        // Children are walked in pairs, a tag 80 entry at even index i followed by its template at
        // i + 1.
        for (int i = 0; i < childCount; i = i + 2) {
            child = asn1SSEC.getChildElements()[i];
            // A pair matches only if the 0x80 entry holds exactly the single byte 01 and the
            // following 0xA4 template has exactly four children. If several pairs match, the last
            // one decides the count.
            if (child.getDTag().byteValue() == (byte) 0x80 && child.getValue().length == 1 && child.getValue()[0] == 1) {
                child = asn1SSEC.getChildElements()[i + 1];
                if (child.getDTag().byteValue() == (byte) 0xA4 && child.getChildElementCount() == 4) {
                    // The fourth child of the template, index 3, carries the count in the first
                    // byte of its value.
                    child = child.getChildElements()[3];
                    // Java bytes are signed, so values above 127 are shifted back into 0 to 255: a
                    // byte 0xFA reads as -6 and becomes 256 - 6 = 250, while 0x05 stays 5.
                    sigs = child.getValue()[0] < 0 ? 256 + child.getValue()[0] : child.getValue()[0];
                }
            }
        }
        LOG.info("signatures supported: " + sigs);
        return sigs;
    }

    /**
     * Starts at 1 so a card that initialize could not probe still reports one signature.
     */
    protected Integer stapleSignCounter = 1;

    @Override
    public final Integer getStapleSignCounter() {
        return this.stapleSignCounter;
    }

    /**
     * Builds the whole object tree for one inserted card; objects refer to each other by long ids,
     * not by references, so the ids below must match across this method and both create-app
     * methods.
     */
    @Override
    protected final Card createCardInt(final Terminal pTerminal, final int pSlotID) {
        // Only the card id comes from the registry; every other id in this class is a fixed
        // literal, so all cards built here share those ids and differ in the card id handed to
        // each object.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

        // Ids follow a fixed scheme: applications start at 1000000, PINs at 2000001, files at
        // 3000001 and keys at 4000001.
        long idOfMFApplication = 1000000l;
        long idOfPinCH = 2000001l;
        byte pinID = PINID_CH;

        // The MF is selected through the master-file P1 with file ID 3f00, and the same reference
        // serves as both parts of the MF entry.
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // PIN.CH lives at MF level and its key list 4000003 to 4000006 equals the ids of the four
        // keys createESignApp builds, which in turn name idOfPinCH as their PIN; renumbering one
        // side without the other breaks that pairing.
        CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK,
                // name:
                "PIN.CH",
                // id:
                idOfPinCH,
                // type:
                CardPin.CardPinTypeEnum.PIN.getType(),
                // fileEntry:
                fileEntryMF,
                // card:
                idOfCard,
                // application:
                idOfMFApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // pinID:
                pinID,
                // keys:
                new long[]{4000003l, 4000004l, 4000005l, 4000006l});
        // The QES application gets no PIN id from here because it creates its own Signatur-PIN.
        CardApplication applicationQES = createQESApp(pTerminal, pSlotID, idOfCard, idOfMFApplication);

        // The ESign application receives idOfPinCH so its certificate infos and keys point at the
        // MF-level PIN.
        CardApplication applicationESIGN = createESignApp(pTerminal, pSlotID, idOfCard, idOfMFApplication, idOfPinCH);

        // The MF manager is the only place PIN.CH is stored, next to the two child applications.
        CardObjectManager mfManager = new CardObjectManagerImpl(
                // application:
                idOfMFApplication);
        mfManager.putApplication(applicationQES);
        mfManager.putApplication(applicationESIGN);
        mfManager.putPin(pinCH);

        // Anwendung MF:
        CardApplication mfApplication = new CardApplicationImpl(
                // name:
                "MF",
                // id:
                idOfMFApplication,
                // type:
                CardApplication.CardApplicationTypeEnum.MF.getType(),
                // fileEntry:
                fileEntryMF,
                // objectManager:
                mfManager,
                // card:
                idOfCard,
                // application:
                idOfMFApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance());

        // Example: with registry card id 7 and the default display name, the card is named eHBA-7.
        return new CardImpl(
                // name:
                this.getDisplayName() + "-" + idOfCard,
                // id:
                idOfCard,
                // type:
                cardType.getType(),
                // token:
                super.getCard(),
                // mfApplication:
                mfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance());
    }

    /**
     * Builds the application selected by AID_EA with four transparent certificate files and four
     * keys, one pair per FileEntry, all guarded by the MF-level PIN.CH.
     */
    private CardApplication createESignApp(final Terminal pTerminal, final int pSlotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {

        String aid = AID_EA;

        // The key ids 4000003 to 4000006 must stay equal to the key list of PIN.CH in
        // createCardInt.
        long idOfApplication = 1000002l;
        long idOfFile01 = 3000003l;
        long idOfFile02 = 3000004l;
        long idOfFile03 = 3000005l;
        long idOfFile04 = 3000006l;
        long idOfKey01 = 4000003l;
        long idOfKey02 = 4000004l;
        long idOfKey03 = 4000005l;
        long idOfKey04 = 4000006l;

        // Each KeyID is the card-side key reference used with k01 to k04 below; 86 here and in the
        // QES application also switches on the extra hash name in getAvailableHashAlgorithmNames.
        KeyID k01 = new KeyID("82");
        KeyID k02 = new KeyID("83");
        KeyID k03 = new KeyID("86");
        KeyID k04 = new KeyID("85");

        // All four file entries share this directory reference, so every certificate is read after
        // selecting the application by name and then the child file ID.
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c506");
        FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c205");

        // Each entry is used twice, by the certificate file and by the key of the same number,
        // which is what pairs a key with its certificate.
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
        FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
        FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);

        // Unlike the QES infos, these pass null for both the certificate usage and the key-spec
        // file list.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH,
                // certiFile:
                idOfFile01,
                // key:
                idOfKey01,
                // chainEntry:
                OCFCertificateInfo.ChainEntry.USER,
                // certUsage:
                null,
                // keyspec_filesName:
                null);
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH,
                // certiFile:
                idOfFile02,
                // key:
                idOfKey02,
                // chainEntry:
                OCFCertificateInfo.ChainEntry.USER,
                // certUsage:
                null,
                // keyspec_filesName:
                null);
        OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, idOfPinCH,
                // certiFile:
                idOfFile03,
                // key:
                idOfKey03,
                // chainEntry:
                OCFCertificateInfo.ChainEntry.USER,
                // certUsage:
                null,
                // keyspec_filesName:
                null);
        OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH,
                // certiFile:
                idOfFile04,
                // key:
                idOfKey04,
                // chainEntry:
                OCFCertificateInfo.ChainEntry.USER,
                // certUsage:
                null,
                // keyspec_filesName:
                null);

        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
                // name:
                "cerAutRSA",
                // id:
                idOfFile01,
                // type:
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                // fileEntry:
                fileEntry01,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // key:
                idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
                // name:
                "cerEncRSA",
                // id:
                idOfFile02,
                // type:
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                // fileEntry:
                fileEntry02,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // key:
                idOfKey02);
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK,
                // name:
                "cerAutEC",
                // id:
                idOfFile03,
                // type:
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                // fileEntry:
                fileEntry03,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // key:
                idOfKey03);
        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK,
                // name:
                "cerEncEC",
                // id:
                idOfFile04,
                // type:
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                // fileEntry:
                fileEntry04,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // key:
                idOfKey04);

        // Combines three type bits so the RSA key is found both when a signature key and when an
        // authentication key is requested.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
                // name:
                "AuthenticationKeyRSA",
                // id:
                idOfKey01,
                // type:
                TypedType.TypedTypeEnum.BIT.combineTypes(CardKey.CardKeyTypeEnum.SIGNATURE.getType(), // auf der Karte als Signaturschluessel bezeichnet, wird aber auch zur Authentisierung verwendet.
                        CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(), // auf der Karte als Signaturschluessel bezeichnet, wird aber auch zur Authentisierung verwendet.
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()),
                // fileEntry:
                fileEntry01,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // certInfo:
                info01,
                // certFile:
                idOfFile01,
                // pin:
                idOfPinCH,
                // keyID:
                k01);
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK,
                // name:
                "DecryptionKeyRSA",
                // id:
                idOfKey02,
                // type:
                TypedType.TypedTypeEnum.BIT.combineTypes(CardKey.CardKeyTypeEnum.DECRYPTION.getType()),
                // fileEntry:
                fileEntry02,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // certInfo:
                info02,
                // certFile:
                idOfFile02,
                // pin:
                idOfPinCH,
                // keyID:
                k02);
        // The EC authentication key is the only key in this application that also carries the
        // default-authentication bit.
        CardKey key03 = new CardKeyImpl(Disposeable.NO_LOCK,
                // name:
                "AuthenticationKeyEC",
                // id:
                idOfKey03,
                // type:
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        // auf der Karte als Signaturschluessel bezeichnet, wird aber auch zur Authentisierung verwendet.
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
                        // auf der Karte als Signaturschluessel bezeichnet, wird hier
                        // als defaultAuthKey gekennzeichnet, da er zur Authentisierung verwendet wird.
                        CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                        // auf der Karte als Signaturschluessel bezeichnet, wird aber auch zur Authentisierung verwendet.
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()),
                // fileEntry:
                fileEntry03,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // certInfo:
                info03,
                // certFile:
                idOfFile03,
                // pin:
                idOfPinCH,
                // keyID:
                k03);
        // The EC decryption key carries the default-decryption bit, which the RSA decryption key
        // lacks.
        CardKey key04 = new CardKeyImpl(Disposeable.NO_LOCK,
                // name:
                "DecryptionKeyEC",
                // id:
                idOfKey04,
                // type:
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType()
                ),
                // fileEntry:
                fileEntry04,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // certInfo:
                info04,
                // certFile:
                idOfFile04,
                // pin:
                idOfPinCH,
                // keyID:
                k04);

        // This key is used for authentication.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Collections.singletonList(UsageRelated.Usage.AUTHENTICATION));
        key01.setAlgorithmProvider(algorithmProvider01);

        // The RSA decryption key gets the library's default decryption provider rather than a
        // signature one.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider02 = createDefaultAlgorithmProviderDecryption();
        key02.setAlgorithmProvider(algorithmProvider02);

        // The EC authentication key uses the EC signature provider restricted to authentication
        // use.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider03 = createDefaultECAlgorithmProviderSignature(Collections.singletonList(UsageRelated.Usage.AUTHENTICATION));
        key03.setAlgorithmProvider(algorithmProvider03);

        // This manager stays empty of PINs; the application's PIN is the one held by the MF
        // manager.
        CardObjectManager managerApp = new CardObjectManagerImpl(
                // application:
                idOfApplication);

        // The type combines signature, authentication and decryption bits, and the application
        // entry reuses fileEntry03, whose directory part is the shared dirRefApp.
        CardApplication applicationApp = new CardApplicationImpl(
                // name:
                aid,
                // id:
                idOfApplication,
                // type:
                TypedType.TypedTypeEnum.BIT.combineTypes(CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
                        CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
                        CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()),
                // fileEntry:
                fileEntry03,
                // objectManager:
                managerApp,
                // card:
                idOfCard,
                // application:
                idOfMFApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance());
        // Files are added before keys, and each key's certFile id points at one of these files.
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);

        applicationApp.putKey(key01);
        applicationApp.putKey(key02);
        applicationApp.putKey(key03);
        applicationApp.putKey(key04);

        return applicationApp;
    }

    /**
     * Builds the qualified-signature application with one RSA and one EC signature key, their two
     * certificate files and the Signatur-PIN that guards both.
     */
    private CardApplication createQESApp(final Terminal pTerminal, final int pSlotID, final long idOfCard, final long idOfMFApplication) {
        // Used both as the SELECT-by-name value and as the application's object name.
        String aid = "d27600006601";

        long idOfApplication = 1000001L;
        long idOfPin01 = 2000002L;
        long idOfFile01 = 3000001L;
        long idOfFile02 = 3000002L;
        long idOfKey01 = 4000001L;
        long idOfKey02 = 4000002L;

        // Reference 86 is also used by the ESign EC authentication key;
        // getAvailableHashAlgorithmNames treats both alike.
        KeyID k01 = new KeyID("84");
        KeyID k02 = new KeyID("86");

        byte pinID01 = PINID_QES1;

        // Both certificate file IDs below are selected as children of this application.
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, aid);
        FileReference cerRef01rsa = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileReference cerRef02ec = new FileReference(SELECT_P1_CHILD_FILE, "c006");

        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01rsa);
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02ec);

        // These infos mark the certificate usage as signature and pass an empty key-spec list
        // instead of null.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01,
                // certiFile:
                idOfFile01,
                // key:
                idOfKey01,
                // chainEntry:
                OCFCertificateInfo.ChainEntry.USER,
                // certUsage:
                OCFCertificateInfo.Usage.SIG,
                // keyspec_filesName:
                new long[0]);
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPin01,
                // certiFile:
                idOfFile02,
                // key:
                idOfKey02,
                // chainEntry:
                OCFCertificateInfo.ChainEntry.USER,
                // certUsage:
                OCFCertificateInfo.Usage.SIG,
                // keyspec_filesName:
                new long[0]
        );

        // Unlike PIN.CH this PIN belongs to the QES application itself, uses the card reference
        // PINID_QES1 and lists only the two QES key ids.
        CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK,
                // name:
                "Signatur-PIN",
                // id:
                idOfPin01,
                // type:
                CardPin.CardPinTypeEnum.PIN.getType(),
                // fileEntry:
                fileEntry01,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // pinID:
                pinID01,
                // keys:
                new long[]{idOfKey01, idOfKey02});

        // The PIN above reuses fileEntry01, so it shares the directory reference of the RSA
        // certificate.
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK,
                // name:
                "cerQESrsa",
                // id:
                idOfFile01,
                // type:
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                // fileEntry:
                fileEntry01,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // key:
                idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK,
                // name:
                "cerQESec",
                // id:
                idOfFile02,
                // type:
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                // fileEntry:
                fileEntry02,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // key:
                idOfKey02);

        // This constructor variant takes arrays for the certificate files, key-spec files and
        // PINs; each array here holds at most one entry.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
                // name:
                NAME_QES_SIGNATURE_KEY_RSA,
                // id:
                idOfKey01,
                // type:
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()
                ),
                // fileEntry:
                fileEntry01,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // certInfo:
                info01,
                // certFile:
                new long[]{idOfFile01},
                // mathKeySpecFiles:
                new long[0],
                // pin:
                new long[]{idOfPin01},
                // keyID:
                k01);
        // Of the two QES keys, only the EC key carries the default-signature bit.
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK,
                // name:
                NAME_QES_SIGNATURE_KEY_EC,
                // id:
                idOfKey02,
                // type:
                TypedType.TypedTypeEnum.BIT.combineTypes(
                        CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType()
                ),
                // fileEntry:
                fileEntry02,
                // card:
                idOfCard,
                // application:
                idOfApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance(),
                // certInfo:
                info02,
                // certFile:
                new long[]{idOfFile02},
                // mathKeySpecFiles:
                new long[0],
                // pin:
                new long[]{idOfPin01},
                // keyID:
                k02);

        // Both QES keys get providers limited to signature use, the RSA one from the RSA default
        // and the EC one from the EC default.
        AlgorithmProvider<OCFPrivateKey> algorithmProvider01 = createDefaultAlgorithmProviderSignatureAndOrAuthentication(Collections.singletonList(UsageRelated.Usage.SIGNATURE));
        key01.setAlgorithmProvider(algorithmProvider01);

        AlgorithmProvider<OCFPrivateKey> algorithmProvider02 = createDefaultECAlgorithmProviderSignature(Collections.singletonList(UsageRelated.Usage.SIGNATURE));
        key02.setAlgorithmProvider(algorithmProvider02);

        CardObjectManager managerApp = new CardObjectManagerImpl(
                // application:
                idOfApplication);

        // Only the signature bit is set, so this application is not offered for authentication or
        // decryption.
        CardApplication applicationApp = new CardApplicationImpl(
                // name:
                aid,
                // id:
                idOfApplication,
                // type:
                TypedType.TypedTypeEnum.BIT.combineTypes(CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()),
                // fileEntry:
                fileEntry01,
                // objectManager:
                managerApp,
                // card:
                idOfCard,
                // application:
                idOfMFApplication,
                // terminal:
                pTerminal.getID(),
                // sloZ:
                pSlotID,
                this,
                // Registry:
                CardObjectRegistryImpl.getInstance());
        // The Signatur-PIN is stored in this application's manager, unlike PIN.CH which sits in
        // the MF manager.
        applicationApp.putPin(pin01);
        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putKey(key01);
        applicationApp.putKey(key02);

        return applicationApp;
    }

    /**
     * The certificate info is ignored; every key on this card uses the same fixed length.
     */
    @Override
    public final Integer getMaxPINLengthInit(final OCFCertificateInfo info) {
        return INIT_LENGTH;
    }

    @Override
    public final Integer getMinPINLengthInit(final OCFCertificateInfo info) {
        return INIT_LENGTH;
    }

    /**
     * Fixed at 8 for all keys, regardless of the info passed in.
     */
    @Override
    public final int getPasswordBlockLength(final OCFCertificateInfo info) {
        return 8;
    }

    /**
     * The padded bytes come only from the encoder returned by getPinEncoder, so block length and
     * filler do not enter this method.
     */
    @Override
    protected byte[] getPaddedPIN(final OCFCertificateInfo info, final char[] pin) {
        return getPinEncoder(info).encode(pin);
    }

    @Override
    public final PinEncoder getPinEncoder(final OCFCertificateInfo info) {
        return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
    }

    /**
     * Fixed filler for every key; the info is not consulted.
     */
    @Override
    public final byte getPasswordBlockFiller(final OCFCertificateInfo info) {
        return (byte) 0xFF;
    }

    /**
     * Applies to all keys alike, unlike the initial length of exactly five from INIT_LENGTH.
     */
    @Override
    public final int getMinPINLength(final OCFCertificateInfo info) {
        return 6;
    }

    /**
     * Keys whose reference hexifies to 86, the QES EC key and the ESign EC authentication key as
     * built here, are offered SHA3-256 next to SHA256; all other keys get SHA256 only.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(final OCFCertificateInfo info) {
        // The reference is all digits, so the comparison does not depend on the letter case hexify
        // uses.
        if ("86".equals(HexString.hexify(info.getKeyID().id))) {
            return List.of("SHA256", "SHA3-256");
        }

        return List.of("SHA256");
    }

    /**
     * Returning false tells the inherited signing path not to wrap the hash in an ASN.1 header
     * before authenticate.
     */
    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        return false;
    }

    /**
     * Builds a short INTERNAL AUTHENTICATE APDU with the raw hash as data; algorithmParameters is
     * not used.
     */
    @Override
    protected CommandAPDU createAuthentifyCommand(byte[] hashValue, AlgorithmParameters algorithmParameters) {
        // Four header bytes, one Lc byte, the hash and one Le byte give 6 plus the hash length: a
        // 32-byte hash yields 38 bytes.
        byte[] store = new byte[6 + hashValue.length];
        store[0] = 0x00; // cls
        store[1] = (byte) 0x88; // ins = internal authenticate
        store[2] = 0x00; // algoref
        store[3] = 0x00; // keyref
        // Lc is a single byte, so the hash must be at most 255 bytes long to be encoded correctly.
        store[4] = (byte) (hashValue.length); // lc
        // For a 32-byte hash the data fills indices 5 to 36, leaving index 37 for Le.
        System.arraycopy(hashValue, 0, store, 5, hashValue.length);
        // Le 00 asks the card to return as many response bytes as it has, up to 256.
        store[store.length - 1] = 0x00; // le
        return new CommandAPDU(store);
    }

}
