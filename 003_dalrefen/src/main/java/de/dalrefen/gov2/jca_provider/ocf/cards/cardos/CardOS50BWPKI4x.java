/*
 * Builds the object model for one smart-card profile and adapts the inherited signing commands to
 * it. createCardInt puts a root application on top. Under it sit a data application with CA
 * certificates and a signature application with its own PIN and key. Unless multiSign is set, it
 * also adds decryption and authentication applications whose keys share the root PIN.
 * readIssuerFromATR selects PKCS#15 files over the channel and returns the configured label only
 * when the token info contains it. The algorithm providers fix which algorithms each key offers,
 * and createMSECommand turns a one-byte algorithm ID from the signing parameters into the security
 * environment, falling back to 0x04.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated.Usage;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo.ChainEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication.CardApplicationTypeEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey.CardKeyTypeEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin.CardPinTypeEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType.TypedTypeEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardApplicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardFileImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CardOS50BWPKI4x extends CardOS50 {

    private static final Log LOG = LogFactory.getLog(CardOS50BWPKI4x.class);
    /**
     * Returned by getDisplayName and used as the prefix of the card name that createCardInt
     * builds.
     */
    private final String displayName;
    /**
     * Holds the issuerConstant given to the constructor; getIssuerConstant returns it, and
     * readIssuerFromATR returns it only when the token info text contains it.
     */
    private final String tokenLabel;
    /**
     * When true, isStapleSign is true regardless of GovCS, and getStapleSignCounter yields 100
     * instead of the inherited maximum.
     */
    private final boolean stapleSign;
    /**
     * When true, createCardInt leaves out the decryption and authentication applications and the
     * root PIN, createDataApp relabels its three files, and createSignApp reads its CA certificate
     * from a different path.
     */
    private final boolean multiSign;
    private final boolean issuerReadRequired;
    /**
     * One-byte hex IDs that createDefaultAlgorithmProviderSignature pairs with the hash in each
     * name; "09" is also the KeyID of the signature key, and "04" equals the default security
     * environment in createMSECommand.
     */
    private static final String SEID_SHA256_RSA_PSS = "09";
    private static final String SEID_SHA512_RSA_PSS = "0b";
    private static final String SEID_SHA384_RSA_PSS = "0a";
    private static final String SEID_SHA256_RSA_PKCS1_5 = "04";

    /**
     * Only stores its arguments; the card type goes to the superclass, and issuerConstant is kept
     * as tokenLabel.
     */
    public CardOS50BWPKI4x(String displayName, String issuerConstant, boolean stapleSign, boolean multiSign, Card.CardTypeEnum cardType, boolean issuerReadRequired) {
        super(cardType);
        this.displayName = displayName;
        this.tokenLabel = issuerConstant;
        this.stapleSign = stapleSign;
        this.multiSign = multiSign;
        this.issuerReadRequired = issuerReadRequired;
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    @Override
    public final boolean isMultiSign() {
        return multiSign;
    }

    @Override
    public boolean isStapleSign() {
        // Either the constructor flag or the GovCS check makes the card staple-sign capable; with
        // the flag unset, the result depends entirely on GovCS.
        return stapleSign || GovCS.isStapleSign(this);
    }

    @Override
    protected final boolean isIssuerReadRequired() {
        return issuerReadRequired;
    }

    @Override
    protected String getIssuerConstant() {
        return tokenLabel;
    }

    /**
     * Despite its name it does not parse the ATR: it works entirely on files read through the
     * channel, and only the final token-info check decides the result.
     */
    @Override
    protected final String readIssuerFromATR(final CardChannel _channel) {
        try {

            // The block up to the catch selects two files of one application, sends a fixed
            // command after each selection, and writes its status word and data to standard
            // output.
            System.out.println(super.readApplicationFileFromCard(_channel, "a0 00 00 00 63 50 4b 43 53 2d 31 35", "50 31"));
            ResponseAPDU r = _channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("00b00000000000")));
            System.out.println(HexUtil.hexify(r.sw()));
            System.out.println("\n50155031: \n" + HexUtil.dump(r.data()));

            super.readApplicationFileFromCard(_channel, "a0 00 00 00 63 50 4b 43 53 2d 31 35", "50 32");
            r = _channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("00b00000000000")));
            System.out.println(HexUtil.hexify(r.sw()));
            System.out.println("\nEF.TokenInfo: \n" + HexUtil.dump(r.data()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println(new String(HexUtil.parse("50 49 4e")));

        // The ODF bytes are wrapped as a 0x30 SEQUENCE so that PKCS15ODFTag can search its
        // children; when nothing is read, odf stays null and the FID listing is skipped.
        byte[] odf_data = readPKCS15ODF(_channel);
        ASN1 odf = odf_data == null ? null : new ASN1((byte) 0x30, odf_data);

        if (odf != null) {
            LOG.debug("ODF:\n" + (odf == null ? "not found" : "found"));

            // read FIDs
            List<Entry<PKCS15ODFTag, byte[]>> childFIDs = PKCS15ODFTag.findPKCS15ODFChildren(odf);
            LOG.debug(childFIDs);
            // Each child file named in the ODF is read from the same application and logged as
            // ASN.1; an IOException on one file skips only that file.
            for (Entry<PKCS15ODFTag, byte[]> next : childFIDs) {
                try {
                    byte[] fileData = super.readApplicationFileBytesFromCard(_channel, "a0 00 00 00 63 50 4b 43 53 2d 31 35", HexUtil.hexify(next.getValue()));
                    LOG.debug(next.getKey().getTagName() + ":\n" + new ASN1(fileData));
                } catch (IOException ex) {
                    // skip
                }
            }
        }

        // A null token info, or one without tokenLabel, makes the method return null, so the card
        // is not matched to this issuer.
        String tokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
        LOG.debug("EF.TokenInfo: " + tokenInfo);
        if (tokenInfo != null && tokenInfo.contains(tokenLabel)) {
            return tokenLabel;
        } else {
            return null;
        }
    }

    @Override
    public final Integer getStapleSignCounter() {
        // Example: with stapleSign true the counter is 100; with it false but GovCS reporting
        // staple sign, it is MAXIMUM_COUNT_OF_STAPLE_SIGNATURES; otherwise null, meaning no staple
        // signing.
        return stapleSign ? Integer.valueOf(100) : isStapleSign() ? MAXIMUM_COUNT_OF_STAPLE_SIGNATURES : null;
    }

    /**
     * Only the card ID comes fresh from the registry. The other IDs are fixed: 1000000 up for
     * applications, 2000001 up for PINs, 3000001 up for files and 4000001 up for keys. They repeat
     * for every card, paired with its card ID.
     */
    @Override
    protected Card createCardInt(Terminal terminal, int pSlotID) {

        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfMFApplication = 1000000;
        // MF 3F00
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        long idOfPIN = 2000001;
        byte pinIDMF = (byte) 0x01;
        // The MF PIN lists keys 4000002 (encryption/decryption) and 4000003 (authentication).
        // createEncDecApp and createAutApp receive its ID as their cardholder PIN.
        CardPin pinMF = new CardPinImpl(Disposeable.NO_LOCK, "PIN", idOfPIN, CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(),
                pinIDMF, new long[]{4000002, 4000003});

        // The data and signature applications are created in both modes; the decryption and
        // authentication ones only without multiSign, and they receive the root PIN ID as their
        // cardholder PIN.
        CardApplication app50154305 = createDataApp(terminal, pSlotID, idOfCard, idOfMFApplication);
        CardApplication app1fff = createSignApp(terminal, pSlotID, idOfCard, idOfMFApplication);

        CardApplication app501550724B03 = null;
        CardApplication app501550724B02 = null;

        if (!multiSign) {
            app501550724B03 = createEncDecApp(terminal, pSlotID, idOfCard, idOfMFApplication, idOfPIN);
            app501550724B02 = createAutApp(terminal, pSlotID, idOfCard, idOfMFApplication, idOfPIN);
        }

        // The manager is created before the root application because CardApplicationImpl takes it
        // as a constructor argument.
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);

        mfManager.putApplication(app50154305);
        mfManager.putApplication(app1fff);
        if (!multiSign) {
            mfManager.putApplication(app501550724B03);
            mfManager.putApplication(app501550724B02);
            mfManager.putPin(pinMF);
        }

        // The root application is the single entry point handed to CardImpl and uses the 3f00
        // master-file reference both as directory and as file.
        CardApplication appMF = new CardApplicationImpl("MF", idOfMFApplication, CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance());

        // The card name joins the display name and card ID with a hyphen, so display name X with
        // card ID 7 gives "X-7".
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, getCardTypeEnum().getType(), super.getCard(), appMF, terminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance());

        return card;
    }

    /**
     * Gathers three root and CA certificate files, selected by absolute path, into application
     * 1000001. None of them is tied to a PIN or key.
     */
    private CardApplication createDataApp(Terminal terminal, int pSlotID, long idOfCard, long idOfMFApplication) {
        long idOfApplication = 1000001;
        long idOfFile01 = 3000001;
        long idOfFile02 = 3000002;
        long idOfFile03 = 3000003;

        /* CA */
        FileReference refSigCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543057402");
        FileReference refEncDecAutCerRCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543057401");
        FileReference refCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044304");

        FileEntry fileEntrySigCerRCA = new FileEntry(refSigCerRCA, refSigCerRCA);
        FileEntry fileEntryEncDecAutCerRCA = new FileEntry(refEncDecAutCerRCA, refEncDecAutCerRCA);
        FileEntry fileEntryEncDecAutCerCA = new FileEntry(refCerCA, refCerCA);

        // The CA-level infos pass -1 where the user certificates pass a PIN ID and a key ID, and
        // they carry chain roles ROOT, ROOT and CA.
        OCFCertificateInfo infoSigRCA = new OCFCertificateInfo(idOfCard, -1, idOfFile01, -1, ChainEntry.ROOT, null, null);
        OCFCertificateInfo infoEncDecAutRCA = new OCFCertificateInfo(idOfCard, -1, idOfFile02, -1, ChainEntry.ROOT, null, null);

        OCFCertificateInfo infoEncDecAutCerCA = new OCFCertificateInfo(idOfCard, -1, idOfFile03, -1, ChainEntry.CA, null, null);

        // The labels depend on multiSign. With it set, files 3000001 to 3000003 are labelled
        // dummy, cerSigRCA and cerEncDecAutRCA. Without it they are cerSigRCA, cerEncDecAutRCA and
        // cerEncDecAutCA. Lookups by label therefore find different paths in each mode.
        CardFile fileSigCerRCA = new CardFileImpl(Disposeable.NO_LOCK, multiSign ? "dummy" : "cerSigRCA", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntrySigCerRCA,
                idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1, infoSigRCA);

        CardFile fileEncDecAutCerRCA = new CardFileImpl(Disposeable.NO_LOCK, multiSign ? "cerSigRCA" : "cerEncDecAutRCA", idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryEncDecAutCerRCA,
                idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1, infoEncDecAutRCA);

        CardFile fileEncDecAutCerCA = new CardFileImpl(Disposeable.NO_LOCK, multiSign ? "cerEncDecAutRCA" : "cerEncDecAutCA", idOfFile03,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryEncDecAutCerCA,
                idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1, infoEncDecAutCerCA);

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);

        // The application reuses the file entry of the second RCA certificate as its own entry;
        // the files are added only after construction.
        CardApplication applicationApp = new CardApplicationImpl("50154305", idOfApplication, CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryEncDecAutCerRCA, managerApp, idOfCard,
                idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(fileSigCerRCA);
        applicationApp.putFile(fileEncDecAutCerRCA);
        applicationApp.putFile(fileEncDecAutCerCA);

        return applicationApp;
    }

    /**
     * Protected rather than private, so a subclass can replace the signature application. It holds
     * the signature PIN 2000002, the user certificate 3000004, the CA certificate 3000005 and key
     * 4000001.
     */
    protected CardApplication createSignApp(Terminal terminal, int pSlotID, long idOfCard, long idOfMFApplication) {
        long idOfApplication = 1000002;
        long idOfPin01 = 2000002;
        long idOfFile01 = 3000004;
        long idOfFile02 = 3000005;
        long idOfKey01 = 4000001;
        // The key's card-side ID is built from the same "09" string used as the SHA-256 PSS
        // security environment ID.
        KeyID k01 = new KeyID(SEID_SHA256_RSA_PSS);
        // The PIN reference here is 0x81, whereas the root PIN passed to the other keys uses 0x01.
        byte pinID = (byte) 0x81;

        // Both file entries select the application by name first and then reach the certificate by
        // absolute path.
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "D2 76 00 00 66 01");
        FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301");
        // With multiSign the CA certificate is read from 501543044302, which is the authentication
        // certificate path when multiSign is off.
        FileReference refCerCA = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, multiSign ? "501543044302" : "501543044305");

        FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);
        FileEntry fileEntryCerCA = new FileEntry(dirRefApp, refCerCA);

        OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo infoCerCA = new OCFCertificateInfo(idOfCard, -1, idOfFile02, -1, OCFCertificateInfo.ChainEntry.CA, null, null);

        CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCer,
                idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01, infoCer);
        CardFile fileCerCA = new CardFileImpl(Disposeable.NO_LOCK, "cerSigCA", idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCerCA,
                idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), -1, infoCerCA);

        // The signature PIN lists only key 4000001, so the decryption and authentication keys are
        // not unlocked by it.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signature PIN", idOfPin01, CardPinTypeEnum.PIN.getType(), fileEntryCer, idOfCard, idOfApplication, terminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance(), pinID, new long[]{idOfKey01});

        // The key type merges the default-signature and signature bits, and the key is linked to
        // certificate file 3000004 and PIN 2000002.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
                TypedTypeEnum.BIT.combineTypes(CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKeyTypeEnum.SIGNATURE.getType()),
                fileEntryCer, idOfCard,
                idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), infoCer, idOfFile01, idOfPin01, k01);

        // The key offers exactly what createDefaultAlgorithmProviderSignature builds.
        key01.setAlgorithmProvider(createDefaultAlgorithmProviderSignature());

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        CardApplication applicationApp = new CardApplicationImpl("1fff", idOfApplication, TypedTypeEnum.BIT.combineTypes(CardApplicationTypeEnum.SIGNATURE.getType()),
                fileEntryCer, managerApp, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance());

        applicationApp.putFile(fileCer);

        applicationApp.putFile(fileCerCA);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);
        return applicationApp;
    }

    /**
     * Builds application 1000003 with certificate file 3000006 and key 4000002. The key is
     * protected by the cardholder PIN passed in, which createCardInt sets to the root PIN 2000001.
     */
    private CardApplication createEncDecApp(Terminal terminal, int pSlotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        long idOfApplication = 1000003;
        long idOfFile01 = 3000006;
        long idOfKey01 = 4000002;
        // Card-side key ID "03", matching the last byte of this application's path.
        KeyID k = new KeyID("03");

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B03");
        FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044303");

        FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

        OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

        CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDec", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCer,
                idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01, infoCer);

        // The key type merges four bits: default decryption, default encryption, decryption and
        // encryption.
        CardKey key = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey01,
                TypedTypeEnum.BIT.combineTypes(CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKeyTypeEnum.DECRYPTION.getType(),
                        CardKeyTypeEnum.ENCRYPTION.getType()),
                fileEntryCer, idOfCard,
                idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), infoCer, idOfFile01, idOfPinCH, k);

        key.setAlgorithmProvider(createDefaultAlgorithmProviderDecryption());

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        CardApplication applicationApp = new CardApplicationImpl("501550724B03", idOfApplication,
                TypedTypeEnum.BIT.combineTypes(CardApplicationTypeEnum.DECRYPTION.getType(), CardApplicationTypeEnum.ENCRYPTION.getType()),
                fileEntryCer, managerApp, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(fileCer);
        applicationApp.putKey(key);
        return applicationApp;
    }

    /**
     * Builds application 1000004 with certificate file 3000007 and key 4000003, under the same
     * cardholder PIN as the decryption key.
     */
    private CardApplication createAutApp(Terminal terminal, int pSlotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        long idOfApplication = 1000004;
        long idOfFile01 = 3000007;
        long idOfKey01 = 4000003;
        // Card-side key ID "02".
        KeyID k = new KeyID("02");

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B02");
        FileReference refCer = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044302");

        FileEntry fileEntryCer = new FileEntry(dirRefApp, refCer);

        OCFCertificateInfo infoCer = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

        CardFile fileCer = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntryCer,
                idOfCard, idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        // The key type merges default authentication, authentication and
        // authentication-by-decryption bits.
        CardKey key = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey01,
                TypedTypeEnum.BIT.combineTypes(CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKeyTypeEnum.AUTHENTICATION.getType(),
                        CardKeyTypeEnum.AUTHENTICATION_BY_DECRYPTION.getType()),
                fileEntryCer, idOfCard,
                idOfApplication, terminal.getID(), pSlotID, this, CardObjectRegistryImpl.getInstance(), infoCer, idOfFile01, idOfPinCH, k);

        key.setAlgorithmProvider(createDefaultAlgorithmProviderAuthentication());

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        CardApplication applicationApp = new CardApplicationImpl("501550724B01", idOfApplication,
                TypedTypeEnum.BIT.combineTypes(CardApplicationTypeEnum.AUTHENTICATION.getType()),
                fileEntryCer, managerApp, idOfCard, idOfMFApplication, terminal.getID(), pSlotID, this,
                CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(fileCer);
        applicationApp.putKey(key);
        return applicationApp;
    }

    /**
     * Returns a provider for the CIPHER usage that offers one algorithm, RSA/ECB/PKCS1Padding, or
     * none if building it fails.
     */
    private AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderDecryption() {
        // Decryption - PKCS#1 encryption algorithm
        final List<Usage> usageList01 = Arrays.asList(Usage.CIPHER);
        List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();
        OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();

        {
            /* "RSA/ECB/PKCS1Padding" */
            try {
                // The parameter spec carries the rsaEncryption identifier with NULL parameters and
                // the URI that the finder gives for the transformation; any exception is logged
                // and leaves the list empty.
                listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>("OCF",
                        usageList01,
                        "RSA/ECB/PKCS1Padding",
                        "RSA/PKCS1",
                        new CardExecutionDecryptRSAParameterSpec("RSA/ECB/PKCS1Padding",
                                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                                finder.findURI("RSA/ECB/PKCS1Padding"),
                                null, null)));
            } catch (Exception ex) {
                LOG.debug(ex);
            }
        }

        return createAlgorithmProvider(listKeyAlgorithms01);
    }

    /**
     * Returns a provider for the SIGNATURE usage that offers three RSA-PSS variants and one PKCS#1
     * v1.5 variant.
     */
    private AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignature() {
        // Signature - PSS and PKCS#1 v1.5 signature algorithms
        final List<Usage> usageList01 = Arrays.asList(Usage.SIGNATURE);
        List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();

        {
            /*
             * RSASSA-PSS and RSASSA-PKCS1-v1_5
             * SEID_SHA256_RSA_PSS = "09"
             * SEID_SHA512_RSA_PSS = "0b";
             * SEID_SHA384_RSA_PSS = "0a";
             * SEID_SHA256_RSA_PKCS1_5 = "04"
             */
            try {
                // The three lists are read by position: SHA256 pairs with "09", SHA512 with "0b"
                // and SHA384 with "0a", each with flag FALSE.
                listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(
                        Arrays.asList("SHA256", "SHA512", "SHA384"),
                        Arrays.asList(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE),
                        Arrays.asList(SEID_SHA256_RSA_PSS, SEID_SHA512_RSA_PSS, SEID_SHA384_RSA_PSS),
                        usageList01));
                // A single PKCS#1 v1.5 entry, SHA256 with "04" and flag TRUE.
                listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(
                        Arrays.asList("SHA256"),
                        Arrays.asList(Boolean.TRUE),
                        Arrays.asList(SEID_SHA256_RSA_PKCS1_5),
                        usageList01));
            } catch (Exception ex) {
                LOG.debug(ex);
            }
        }
        return createAlgorithmProvider(listKeyAlgorithms01);
    }

    /**
     * Returns a provider for the AUTHENTICATION and SIGNATURE usages: PKCS#1 v1.5 with SHA256,
     * SHA384 and SHA512, each passed a null ID. In createMSECommand, an algorithm ID that is null
     * or not one byte long leaves the default 0x04.
     */
    private AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderAuthentication() {
        final List<Usage> usageList01 = Arrays.asList(Usage.AUTHENTICATION, Usage.SIGNATURE);
        List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<>();
        {
            /*
             * RSASSA-PKCS1-v1_5 without SEID
             */
            try {
                listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(
                        Arrays.asList("SHA256", "SHA384", "SHA512"),
                        Arrays.asList(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE),
                        Arrays.asList(null, null, null),
                        usageList01));
            } catch (Exception ex) {
                LOG.debug(ex);
            }
        }
        return createAlgorithmProvider(listKeyAlgorithms01);

    }

    // PIN length defs
    private static final Integer INIT_LENGTH = 6;

    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
        return INIT_LENGTH;
    }

    @Override
    public final Integer getMinPINLengthInit(OCFCertificateInfo _info) {
        return INIT_LENGTH;
    }

    /**
     * Returns -1 for every certificate info.
     */
    @Override
    public final int getPasswordBlockLength(OCFCertificateInfo _info) {
        return -1;
    }

    @Override
    public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        return PinEncoder.ENCODER_T50;
    }

    @Override
    public final byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        // Returns 0xFF for every certificate info.
        return (byte) 0xFF;
    }

    @Override
    public final int getMinPINLength(OCFCertificateInfo info) {
        return 6;
    }

    @Override
    public final int getMaxPINLength(OCFCertificateInfo info) {
        return 12;
    }

    /**
     * Certificates with ENC usage get an empty list, so no hash is offered for them; all others
     * get SHA384, SHA512 and SHA256 in that order.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        List<String> c = new ArrayList<>();
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            c.add("SHA384");
            c.add("SHA512");
            c.add("SHA256");
        }
        return c;
    }

    /**
     * Only SE_SIGN_HASH is handled here; every other type falls through to the CardOS50
     * implementation.
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        switch (_type) {
            case SE_SIGN_HASH: {
                try {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    data.write(0x84);
                    data.write(_info.getKeyID().getID().length);
                    data.write(_info.getKeyID().getID());
                    // Default = SHA256/RSA-pkcs1
                    byte se = (byte) 0x04;
                    try {

                        // getParameterSpec throws InvalidParameterSpecException when the
                        // parameters do not hold this spec type; the catch below keeps the default
                        // 0x04.
                        AlgorithmParameterSpec paraSpec = algorithmParameters.getParameterSpec(CardExecutionSignAuthenticateParameterSpec.class);

                        CardExecutionSignAuthenticateParameterSpec cardP = (CardExecutionSignAuthenticateParameterSpec) paraSpec;
                        // use the security environment ID from the algorithm parameters, if one is given
                        byte[] algorithmID = cardP.getAlgorithmID();
                        // Example: an algorithm ID of {0x0a} selects environment 0x0a, while an
                        // empty or two-byte ID keeps 0x04.
                        if (algorithmID != null && algorithmID.length == 1) {
                            se = algorithmID[0];
                        }

                    } catch (InvalidParameterSpecException e) {
                        LOG.debug(e);
                    }

                    // The command is built from MSE_P1_RESET and the chosen environment byte, with
                    // no data field.
                    return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_RESET, se, null);

                } catch (IOException ex) {
                    LOG.debug(ex);
                    throw new ResponseCodeException(0x6A86, "MSE failed");
                }
            }
            default:
                return super.createMSECommand(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
        }
    }

    /**
     * Builds a PERFORM SECURITY OPERATION command (INS 2A, P1 9E, P2 9A) in extended-length form.
     * The seven header bytes are CLA, INS, P1, P2, a 00 marker and a two-byte Lc with the input
     * length. The data follows, then a two-byte Le of the same length. For a 256-byte hash the
     * array is 7 + 256 + 2 = 265 bytes, with Lc = Le = 01 00.
     */
    protected final CommandAPDU createAuthentifyCommand2(byte[] _hashValue) {
        int blockSize = _hashValue.length;
        final byte[] store = new byte[7 + blockSize + 2];
        // Every index is written by the code below, as 7 header bytes, then the input, then 2 Le
        // bytes.
        Arrays.fill(store, (byte) 0xFF);
        int i = 0;
        store[i++] = (byte) 0x00;
        store[i++] = (byte) 0x2A;
        store[i++] = (byte) 0x9E;
        store[i++] = (byte) 0x9A;
        store[i++] = (byte) 0x00;
        store[i++] = (byte) ((blockSize >> 8) & 0xFF);
        store[i++] = (byte) ((blockSize >> 0) & 0xFF);
        System.arraycopy(_hashValue, 0, store, i, _hashValue.length);
        i += _hashValue.length;
        // Le equals the input length, so for a 256-byte input the card is asked to return 256
        // bytes.
        int resultLength = blockSize;
        store[i++] = (byte) ((resultLength >> 8) & 0xFF);
        store[i++] = (byte) ((resultLength >> 0) & 0xFF);
        return new CommandAPDU(store);
    }

    @Override
    protected final CommandAPDU createSignHashCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        if (_hashValue != null && _hashValue.length >= 256) {
            return createAuthentifyCommand2(_hashValue);
        } else {
            return super.createSignHashCommand(_hashValue, algorithmParameters);
        }

    }

    /**
     * Pairs each ODF entry name with the one-byte tag that getPKCS15ChildFID searches for among
     * the ODF's children.
     */
    public enum PKCS15ODFTag {
        PRIVATE_KEYS("privateKeys", (byte) 0xA0),
        PUBLIC_KEYS("publicKeys", (byte) 0xA1),
        TRUSTED_PUBLIC_KEYS("trustedPublicKeys", (byte) 0xA2),
        SECRET_KEYS("secretKeys", (byte) 0xA3),
        CERTIFICATES("certificates", (byte) 0xA4),
        TRUSTED_CERTIFICATES("trustedCertificates", (byte) 0xA5),
        USEFUL_CERTIFICATES("usefulCertificates", (byte) 0xA6),
        DATA_OBJECTS("dataObjects", (byte) 0xA7),
        AUTH_OBJECTS("authObjects", (byte) 0xA8);
        private final String tagName;
        private final byte tag;

        public String getTagName() {
            return tagName;
        }

        public byte getTag() {
            return tag;
        }

        PKCS15ODFTag(String tagName, byte tag) {
            this.tagName = tagName;
            this.tag = tag;
        }

        /**
         * @param odf
         * @return the found tags with their FIDs
         */
        public static List<Entry<PKCS15ODFTag, byte[]>> findPKCS15ODFChildren(ASN1 odf) {
            List<Entry<PKCS15ODFTag, byte[]>> result = new ArrayList<>();
            for (PKCS15ODFTag next : PKCS15ODFTag.values()) {
                Entry<PKCS15ODFTag, byte[]> entry = getPKCS15ChildFID(odf, next);
                if (entry != null) {
                    result.add(entry);
                }
            }
            return result;
        }

        /**
         * Descends from the ODF child with this tag to its first 0x30 element and then to that
         * element's first 0x04 element. It returns the last two bytes of that element's value as
         * the FID. A missing level or an IOException gives null.
         */
        public static Entry<PKCS15ODFTag, byte[]> getPKCS15ChildFID(ASN1 odf, final PKCS15ODFTag tag) {
            try {
                ASN1[] child = odf.getChildElementsByTagBytes(new byte[]{tag.tag});
                if (child != null && child.length >= 1) {
                    // Each level takes only the first match, so any further children with the same
                    // tag are ignored.
                    child = child[0].getChildElementsByTagBytes(new byte[]{0x30});
                }
                if (child != null && child.length >= 1) {
                    child = child[0].getChildElementsByTagBytes(new byte[]{0x04});
                }
                if (child != null && child.length >= 1) {
                    byte[] fid = child[0].getValue();
                    // last 2 bytes!!
                    fid = fid.length < 2 ? null : ByteUtil.subbytes(fid, fid.length - 2);
                    final byte[] finalFID = fid;
                    LOG.debug(tag.tagName + ": " + child[0].getValueAsString() + " - FID: " + HexUtil.hexify(fid));
                    // The returned entry is read-only: setValue always throws
                    // UnsupportedOperationException.
                    return new Entry<PKCS15ODFTag, byte[]>() {
                        @Override
                        public PKCS15ODFTag getKey() {
                            return tag;
                        }

                        @Override
                        public byte[] getValue() {
                            return finalFID;
                        }

                        @Override
                        public byte[] setValue(byte[] value) {
                            throw new UnsupportedOperationException("set not supported");
                        }

                        @Override
                        public String toString() {
                            // Extends Object's default toString with the tag name, the tag byte in
                            // hex and the FID in hex.
                            return super.toString() + "[tagName: " + tag.tagName + ", tag: " + HexUtil.hexify(tag.tag) + ", FID: " + HexUtil.hexify(finalFID) + "]";
                        }

                    };
                }
                LOG.debug(tag.tagName + ": not found");
            } catch (IOException ex) {
                LOG.debug(tag.tagName + ": " + ex.getMessage());
            }
            return null;
        }

        @Override
        public String toString() {
            // Appends the tag name and hex tag to the enum's default toString, which is the
            // constant name.
            return super.toString() + "[tagName: " + tagName + ", tag: " + HexUtil.hexify(tag) + "]";
        }
    }
}
