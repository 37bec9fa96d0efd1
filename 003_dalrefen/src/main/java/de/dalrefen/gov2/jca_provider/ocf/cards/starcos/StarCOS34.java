/*
 * Card driver for StarCOS 3.4 cards in the OCF-based JCA provider, built on the GovCS base class.
 * historicalsEquals recognizes a card by comparing its historical bytes against a fixed table and
 * records the matching row in historicalsIndex, which getHistoricals then reads. createCardInt
 * builds a fixed object tree: an MF application holding the cardholder PIN, an eSign application
 * and a qSign application, each with hard-coded certificate files, keys and PINs. The remaining
 * overrides supply the card-specific command formats: format 2 PIN blocks, retry counter queries,
 * MSE setup for signing and decipher, decipher and internal-authenticate APDUs, and security
 * environment restore on reset.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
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
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Abstract; createCardInt takes the card's label from getDisplayName and its type from
 * getCardTypeEnum, so a subclass can report the same object tree under a different name and type.
 */
@SuppressWarnings("deprecation")
public abstract class StarCOS34 extends GovCS {

    /**
     * Used only by createDefaultCipherAlgorithms; the static logger named log below serves the
     * other methods, including the static getImageID.
     */
    private static final Log LOG = LogFactory.getLog(StarCOS34.class);

    public static final String ALGORITHM_ID_SHA256_RSA_PKCS1_5 = "1323";
    public static final String ALGORITHM_ID_SHA256_RSA_PSS = "133330";
    public static final String ALGORITHM_ID_RIPEMD_RSA_ISO97962_2 = "131320";
    public static final String ALGORITHM_ID_SHA256_RSA_ISO97962_DS2 = "134330";
    /**
     * Returned by getIssuerConstant as this card family's fixed issuer string.
     */
    private static final String PRE_CARD_ISSUER_CONSTANT = "STARCOS34CARD";
    private static final Log log = LogFactory.getLog(StarCOS34.class);
    /**
     * Each row is one accepted sequence of historical bytes. historicalsEquals tests every row in
     * turn, so recognizing another variant means adding a row here.
     */
    private static final byte[][] HISTORICALS = new byte[][] { HexString.parseHexString("80 64 04 1a b4 03 81 05") };
    /**
     * Row of HISTORICALS chosen by the last historicalsEquals call; it starts at 0, becomes the
     * matched row on success and -1 when no row matches, and getHistoricals indexes with it
     * directly.
     */
    private int historicalsIndex = 0;

    @Override
    protected String getIssuerConstant() {
        return PRE_CARD_ISSUER_CONSTANT;
    }

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS[historicalsIndex];
    }

    /**
     * Compares the given bytes with every HISTORICALS row of the same length and returns true on
     * the first exact match. A null argument fails at its length check with a
     * NullPointerException.
     */
    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        // Cleared first so that a failed comparison never keeps the index of an earlier successful
        // one.
        historicalsIndex = -1;
        for (int i = 0; i < HISTORICALS.length; i++) {
            byte[] historicals = HISTORICALS[i];
            // Rows of a different length are skipped without comparing any bytes; for example, a
            // 7-byte input can never match the single 8-byte row.
            if (historicals.length == _historicals.length) {
                boolean diff = false;
                int j = 0;
                // The !diff test stops the scan at the first differing byte, so diff stays true
                // exactly when some position differs.
                for (; j < _historicals.length && !diff; j++) {
                    diff = historicals[j] != _historicals[j];
                }
                if (!diff) {
                    historicalsIndex = i;
                    break;
                }
            }
        }
        // historicalsIndex is only set to a valid row inside the loop, so this is true only when a
        // match was found.
        return historicalsIndex >= 0 && historicalsIndex < HISTORICALS.length;
    }

    /**
     * Builds the object model of the card: an MF application holding the cardholder PIN,
     * the eSign application and the qSign application.
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // Only the card ID is unique per inserted card; the other IDs follow a fixed scheme shared
        // by every card of this class: 1000000 and up for applications, 2000000 and up for PINs,
        // 3000000 and up for files and 4000000 and up for keys.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfMFApplication = 1000000;
        long idOfPin = 2000001;
        // PIN reference handed to CardPinImpl for the cardholder PIN in the MF.
        byte pinID = 1;
        {
            //
            // create all the needed objects ...
            //
            FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00"); //$NON-NLS-1$
            // The same reference serves as directory and file, so the PIN's file entry resolves to
            // the MF itself.
            FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
            // The key IDs 4000003 and 4000004 must match idOfKey03 and idOfKey04 in
            // createESignApp, whose keys are bound to this PIN through idOfPin; change both places
            // together.
            CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschl\u00fcsselungs-PIN", idOfPin, //$NON-NLS-1$
                    CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication,
                    terminal.getID(), slotID, this,
                    CardObjectRegistryImpl.getInstance(), pinID, new long[] { 4000003, 4000004 });
            // Both applications receive the MF application ID as their parent, and createESignApp
            // binds its certificate infos and keys to the cardholder PIN ID passed here.
            CardApplication applicationESIGN = createESignApp(terminal, slotID, idOfCard,
                    idOfMFApplication, idOfPin);
            CardApplication applicationQSIGN = createQSignApp(terminal, slotID, idOfCard,
                    idOfMFApplication, idOfPin);
            // This manager belongs to the MF application and holds both child applications and the
            // cardholder PIN; the card object then owns only the MF application.
            CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
            mfManager.putApplication(applicationESIGN);
            mfManager.putApplication(applicationQSIGN);
            mfManager.putPin(pin);
            CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, //$NON-NLS-1$
                    CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard,
                    idOfMFApplication, terminal.getID(), slotID, this,
                    CardObjectRegistryImpl.getInstance());
            // The card name joins the display name and the registry ID, for example
            // "<displayName>-7" when the registry hands out 7.
            Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, //$NON-NLS-1$
                    getCardTypeEnum().getType(), super.getCard(), mfApplication,
                    terminal.getID(), slotID, this,
                    CardObjectRegistryImpl.getInstance());
            return card;
        }
    }

    /**
     * Builds the qSign application, selected by name, with two signature keys (references 84 and
     * 85) behind one signature PIN. Each key lists its user certificate, CA and root certificate
     * files and three attribute-certificate files. Application 1000002, PIN 2000002, files
     * 3000001, 3000002 and 3000012 to 3000021, keys 4000001 and 4000002.
     */
    private CardApplication createQSignApp(final Terminal terminal, final int slotID,
            final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
        final long idOfApplication = 1000002;
        final long idOfPin01 = 2000002;
        final long idOfFile01 = 3000001;
        final long idOfFile02 = 3000002;
        final long idOfKey01 = 4000001;
        final long idOfKey02 = 4000002;
        final long idOfFile12 = 3000012;
        final long idOfFile13 = 3000013;
        final long idOfFile14 = 3000014;
        final long idOfFile15 = 3000015;
        final long idOfFile16 = 3000016;
        final long idOfFile17 = 3000017;
        final long idOfFile18 = 3000018;
        final long idOfFile19 = 3000019;
        final long idOfFile20 = 3000020;
        final long idOfFile21 = 3000021;

        // Key references given to the CardKey objects below; createMSECommand later writes the
        // bytes of such a KeyID into the MSE data.
        final KeyID k01 = new KeyID("84"); //$NON-NLS-1$
        final KeyID k02 = new KeyID("85"); //$NON-NLS-1$
        // Signature PIN reference for this application, handed to CardPinImpl together with the
        // two key IDs it protects.
        final byte pinID01 = (byte) 0x81;
        // The application is selected by name; every file below is then selected as a child of it,
        // so each FileEntry pairs this directory reference with one child file ID.
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"); //$NON-NLS-1$
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000"); //$NON-NLS-1$
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c001"); //$NON-NLS-1$
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
        FileReference cerRef12 = new FileReference(SELECT_P1_CHILD_FILE, "c100"); //$NON-NLS-1$
        FileEntry fileEntry12 = new FileEntry(dirRefApp, cerRef12);
        FileReference cerRef13 = new FileReference(SELECT_P1_CHILD_FILE, "c101"); //$NON-NLS-1$
        FileEntry fileEntry13 = new FileEntry(dirRefApp, cerRef13);
        FileReference cerRef14 = new FileReference(SELECT_P1_CHILD_FILE, "c102"); //$NON-NLS-1$
        FileEntry fileEntry14 = new FileEntry(dirRefApp, cerRef14);
        FileReference cerRef15 = new FileReference(SELECT_P1_CHILD_FILE, "c103"); //$NON-NLS-1$
        FileEntry fileEntry15 = new FileEntry(dirRefApp, cerRef15);
        FileReference cerRef16 = new FileReference(SELECT_P1_CHILD_FILE, "c104"); //$NON-NLS-1$
        FileEntry fileEntry16 = new FileEntry(dirRefApp, cerRef16);
        FileReference cerRef17 = new FileReference(SELECT_P1_CHILD_FILE, "c105"); //$NON-NLS-1$
        FileEntry fileEntry17 = new FileEntry(dirRefApp, cerRef17);
        FileReference cerRef18 = new FileReference(SELECT_P1_CHILD_FILE, "c008"); //$NON-NLS-1$
        FileEntry fileEntry18 = new FileEntry(dirRefApp, cerRef18);
        FileReference cerRef19 = new FileReference(SELECT_P1_CHILD_FILE, "c009"); //$NON-NLS-1$
        FileEntry fileEntry19 = new FileEntry(dirRefApp, cerRef19);
        FileReference cerRef20 = new FileReference(SELECT_P1_CHILD_FILE, "c00e"); //$NON-NLS-1$
        FileEntry fileEntry20 = new FileEntry(dirRefApp, cerRef20);
        FileReference cerRef21 = new FileReference(SELECT_P1_CHILD_FILE, "c00f"); //$NON-NLS-1$
        FileEntry fileEntry21 = new FileEntry(dirRefApp, cerRef21);
        // Both infos are USER chain entries bound to the signature PIN, and each carries the IDs
        // of the three attribute-certificate files belonging to its key.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01,
                idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, new long[] { idOfFile12, idOfFile13, idOfFile14 });
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile02,
                idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, new long[] { idOfFile15, idOfFile16, idOfFile17 });
        CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", //$NON-NLS-1$
                idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry02, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), pinID01, new long[] { idOfKey01, idOfKey02 });
        // The last constructor argument is the ID of the key the file belongs to.
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig2", idOfFile02, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey02);
        CardFile file12 = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer1_1", idOfFile12, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry12, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file13 = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer1_2", idOfFile13, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry13, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file14 = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer1_3", idOfFile14, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry14, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file15 = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer2_1", idOfFile15, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry15, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file16 = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer2_2", idOfFile16, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry16, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey02);
        CardFile file17 = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer2_3", idOfFile17, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry17, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey02);
        // A key ID of -1 leaves the CA and root certificate files unattached to any key.
        CardFile file18 = new CardFileImpl(Disposeable.NO_LOCK, "caCer1", idOfFile18, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry18, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1);
        CardFile file19 = new CardFileImpl(Disposeable.NO_LOCK, "caCer2", idOfFile19, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry19, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1);
        CardFile file20 = new CardFileImpl(Disposeable.NO_LOCK, "rootCA1", idOfFile20, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry20, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1);
        CardFile file21 = new CardFileImpl(Disposeable.NO_LOCK, "rootCA2", idOfFile21, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry21, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1);
        // The key types are OR-ed into one bit set; this key alone carries DEFAULT_SIGNATURE and
        // QUALIFIED_SIGNATURE. The ID arrays give, in order, the chain files (user certificate,
        // CA, root), the attribute-certificate files and the PINs that guard the key.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey1", idOfKey01, //$NON-NLS-1$
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType() }), fileEntry01, idOfCard,
                idOfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), info01, new long[] {idOfFile01, idOfFile18, idOfFile20},
                new long[] { idOfFile12, idOfFile13, idOfFile14 }, new long[] { idOfPin01 },
                k01);
        // Carries only the SIGNATURE type, so key01 stays the default signing key of this
        // application.
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey2", idOfKey02, //$NON-NLS-1$
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.SIGNATURE.getType() }), fileEntry02,
                idOfCard, idOfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), info02, new long[] {idOfFile02, idOfFile19, idOfFile21},
                new long[] { idOfFile15, idOfFile16, idOfFile17 }, new long[] { idOfPin01 },
                k02);
        // The manager is keyed by this application's ID, and the put calls below fill it with the
        // PIN, files and keys.
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // Named by its selection name and given the MF application ID as parent, which places it
        // under the MF in the tree that createCardInt builds.
        CardApplication applicationApp = new CardApplicationImpl("d27600006601", idOfApplication, //$NON-NLS-1$
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }),
                fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID,
                this, CardObjectRegistryImpl.getInstance());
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
     * Builds the eSign application, selected by name, with an encryption/decryption key (reference
     * 1300) and an authentication key (reference 86). Both keys are guarded by the cardholder PIN
     * from the MF instead of a PIN of this application. Its remaining files hold user, CA and root
     * certificates that are not tied to a key.
     */
    private CardApplication createESignApp(final Terminal terminal, final int slotID,
            final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
        final long idOfApplication = 1000001;
        final long idOfFile03 = 3000003;
        final long idOfFile04 = 3000004;
        final long idOfFile05 = 3000005;
        final long idOfFile06 = 3000006;
        final long idOfFile07 = 3000007;
        final long idOfFile08 = 3000008;
        final long idOfFile09 = 3000009;
        final long idOfFile10 = 3000010;
        final long idOfFile11 = 3000011;

        final long idOfFile22 = 3000022;
        final long idOfFile23 = 3000023;
        final long idOfFile24 = 3000024;
        final long idOfFile25 = 3000025;
        final long idOfFile26 = 3000026;
        final long idOfFile27 = 3000027;
        
        // These IDs are the ones createCardInt lists on the cardholder PIN, which links that PIN
        // to these two keys.
        final long idOfKey03 = 4000003;
        final long idOfKey04 = 4000004;
        final KeyID k03 = new KeyID("1300"); //$NON-NLS-1$
        final KeyID k04 = new KeyID("86"); //$NON-NLS-1$
        // As in qSign, every certificate file below is selected as a child of the named
        // application.
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"); //$NON-NLS-1$
        FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c200"); //$NON-NLS-1$
        FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
        FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c500"); //$NON-NLS-1$
        FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);
        FileReference cerRef05 = new FileReference(SELECT_P1_CHILD_FILE, "c008"); //$NON-NLS-1$
        FileEntry fileEntry05 = new FileEntry(dirRefApp, cerRef05);
        FileReference cerRef06 = new FileReference(SELECT_P1_CHILD_FILE, "c009"); //$NON-NLS-1$
        FileEntry fileEntry06 = new FileEntry(dirRefApp, cerRef06);
        FileReference cerRef07 = new FileReference(SELECT_P1_CHILD_FILE, "c00e"); //$NON-NLS-1$
        FileEntry fileEntry07 = new FileEntry(dirRefApp, cerRef07);
        FileReference cerRef08 = new FileReference(SELECT_P1_CHILD_FILE, "c208"); //$NON-NLS-1$
        FileEntry fileEntry08 = new FileEntry(dirRefApp, cerRef08);
        FileReference cerRef09 = new FileReference(SELECT_P1_CHILD_FILE, "c20e"); //$NON-NLS-1$
        FileEntry fileEntry09 = new FileEntry(dirRefApp, cerRef09);
        FileReference cerRef10 = new FileReference(SELECT_P1_CHILD_FILE, "c508"); //$NON-NLS-1$
        FileEntry fileEntry10 = new FileEntry(dirRefApp, cerRef10);
        FileReference cerRef11 = new FileReference(SELECT_P1_CHILD_FILE, "c50e"); //$NON-NLS-1$
        FileEntry fileEntry11 = new FileEntry(dirRefApp, cerRef11);
        
        FileReference cerRef22 = new FileReference(SELECT_P1_CHILD_FILE, "c501"); //$NON-NLS-1$
        FileEntry fileEntry22 = new FileEntry(dirRefApp, cerRef22);
        FileReference cerRef23 = new FileReference(SELECT_P1_CHILD_FILE, "c509"); //$NON-NLS-1$
        FileEntry fileEntry23 = new FileEntry(dirRefApp, cerRef23);
        FileReference cerRef24 = new FileReference(SELECT_P1_CHILD_FILE, "c50f"); //$NON-NLS-1$
        FileEntry fileEntry24 = new FileEntry(dirRefApp, cerRef24);
        FileReference cerRef25 = new FileReference(SELECT_P1_CHILD_FILE, "c201"); //$NON-NLS-1$
        FileEntry fileEntry25 = new FileEntry(dirRefApp, cerRef25);
        FileReference cerRef26 = new FileReference(SELECT_P1_CHILD_FILE, "c209"); //$NON-NLS-1$
        FileEntry fileEntry26 = new FileEntry(dirRefApp, cerRef26);
        FileReference cerRef27 = new FileReference(SELECT_P1_CHILD_FILE, "c20f"); //$NON-NLS-1$
        FileEntry fileEntry27 = new FileEntry(dirRefApp, cerRef27);
        // Only the two key-bearing infos are bound to the cardholder PIN and a key ID; the others
        // use -1 for both and are tagged USER, CA or ROOT by their position in a chain.
        OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile03,
                idOfKey03, OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04,
                idOfKey04, OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info05 = new OCFCertificateInfo(idOfCard, -1, idOfFile05, -1,
                OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info06 = new OCFCertificateInfo(idOfCard, -1, idOfFile06, -1,
                OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info07 = new OCFCertificateInfo(idOfCard, -1, idOfFile07, -1,
                OCFCertificateInfo.ChainEntry.ROOT, null, null);
        OCFCertificateInfo info08 = new OCFCertificateInfo(idOfCard, -1, idOfFile08, -1,
                OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info09 = new OCFCertificateInfo(idOfCard, -1, idOfFile09, -1,
                OCFCertificateInfo.ChainEntry.ROOT, null, null);

        OCFCertificateInfo info10 = new OCFCertificateInfo(idOfCard, -1, idOfFile10, -1,
                OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info11 = new OCFCertificateInfo(idOfCard, -1, idOfFile11, -1,
                OCFCertificateInfo.ChainEntry.ROOT, null, null);
        OCFCertificateInfo info22 = new OCFCertificateInfo(idOfCard, -1, idOfFile22, -1,
                OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info23 = new OCFCertificateInfo(idOfCard, -1, idOfFile23, -1,
                OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info24 = new OCFCertificateInfo(idOfCard, -1, idOfFile24, -1,
                OCFCertificateInfo.ChainEntry.ROOT, null, null);
        OCFCertificateInfo info25 = new OCFCertificateInfo(idOfCard, -1, idOfFile25, -1,
                OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info26 = new OCFCertificateInfo(idOfCard, -1, idOfFile26, -1,
                OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info27 = new OCFCertificateInfo(idOfCard, -1, idOfFile27, -1,
                OCFCertificateInfo.ChainEntry.ROOT, null, null);
        // Unlike the other files here, cerEnc is attached by key ID 4000003 instead of receiving a
        // certificate info, because key03 below already carries info03.
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile03, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey03);
        // From here on each file receives key ID -1 plus its own certificate info, and that info
        // carries the chain role.
        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerX", idOfFile04, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info04);
        CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA05", idOfFile05, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info05);
        CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA06", idOfFile06, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry06, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info06);
        CardFile file07 = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOT07", idOfFile07, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry07, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info07);
        CardFile file08 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA08", idOfFile08, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry08, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info08);
        CardFile file09 = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOT09", idOfFile09, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry09, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info09);

        CardFile file10 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA10", idOfFile10, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry10, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info10);
        CardFile file11 = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOT11", idOfFile11, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry11, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info11);
        CardFile file22 = new CardFileImpl(Disposeable.NO_LOCK, "cerUser01", idOfFile22, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry22, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info22);
        CardFile file23 = new CardFileImpl(Disposeable.NO_LOCK, "cerCAaut09", idOfFile23, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry23, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info23);
        CardFile file24 = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOTaut0f", idOfFile24, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry24, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info24);

        CardFile file25 = new CardFileImpl(Disposeable.NO_LOCK, "cerUserEnc09", idOfFile25, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry25, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info25);
        CardFile file26 = new CardFileImpl(Disposeable.NO_LOCK, "cerCAenc09", idOfFile26, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry26, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info26);
        CardFile file27 = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOTenc0f", idOfFile27, //$NON-NLS-1$
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry27, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), -1, info27);
        // This constructor form takes one certificate file ID and one PIN ID instead of arrays;
        // the PIN is the cardholder PIN from the MF. The four OR-ed types make this the default
        // key for both encryption and decryption.
        CardKey key03 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey03, //$NON-NLS-1$
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DECRYPTION.getType() }), fileEntry03,
                idOfCard, idOfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), info03, idOfFile03, idOfPinCH, k03);
        // Also guarded by the cardholder PIN; its three authentication types make it the default
        // authentication key.
        CardKey key04 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey04, //$NON-NLS-1$
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
                        CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType() }),
                fileEntry04, idOfCard, idOfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), info04, idOfFile04, idOfPinCH, k04);
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // The application type bits cover signature, encryption, decryption and authentication,
        // matching the roles of its two keys. Unlike qSign, no PIN is put into this application.
        CardApplication applicationApp = new CardApplicationImpl("a000000167455349474e", //$NON-NLS-1$
                idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
                        CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
                        CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
                        CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
                        CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType() }), fileEntry03, managerApp,
                idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance());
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
     * Used by createCardInt for the card's type; this class reports the generic StarCOS 3.4 value
     * and subclasses may narrow it.
     */
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.UNKNOWN_STARCOS34;
    }

    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        return super.readIssuerFromATR(_channel);
    }

    /**
     * Returns an empty array because createCardInt attaches every certificate info directly to its
     * keys and files.
     */
    @Override
    protected final OCFCertificateInfo[] createCertificateInfos() {
        // not used here ... see createCardInt ...
        return new OCFCertificateInfo[0];
    }

    @Override
    protected final String getOSName() {
        return "StarCOS 3.4"; //$NON-NLS-1$
    }

    /**
     * Every card of this family reports 240 bytes here, and the method is final so subclasses
     * cannot change it.
     */
    @Override
    protected final int getMaximumChunkSize() {
        return 240;
    }

    /**
     * Builds an 8-byte ISO 9564 format 2 block: the control nibble 2 and the PIN length, then one
     * digit per nibble, padded with 0xF. For "1234" the block is 24 12 34 FF FF FF FF FF; for
     * "12345" it is 25 12 34 5F FF FF FF FF. A null PIN gives 2F followed by seven FF bytes.
     */
    protected byte[] get2BlockPin(OCFCertificateInfo _info, char[] _pin) {
        // ISO 9564 format 2 PIN block
        byte[] result = new byte[getPasswordBlockLength(_info)]; // StarCOS34 does not use the certinfo
        //padding with 0xff
        Arrays.fill(result, getPasswordBlockFiller(_info));
        //type and length
        result[0] = (byte) (0x20 | (_pin == null ? 15 : _pin.length));
        //pin
        if (_pin != null) {
            // The digits are packed from a private copy, and that copy is zeroed afterwards; the
            // caller's array is left untouched.
            char[] pin = new char[_pin.length];
            System.arraycopy(_pin, 0, pin, 0, pin.length);
            // At most seven data bytes follow the control byte, so digits beyond the 14th are
            // dropped. A length over 15 also spills into the control nibble, for example 16 gives
            // 0x30.
            for (int i = 1, j = 0; i < result.length && j < pin.length; i++) {
                // Only the low four bits of each character are kept, so '7' (0x37) becomes 7 and
                // lands in the high nibble.
                result[i] = (byte) ((pin[j++] & 0x0F) << 4);
                if (j < pin.length) {
                    result[i] |= ((byte) (pin[j++] & 0x0F));
                } else {
                    // For an odd-length PIN the last byte gets the 0xF filler in its low nibble.
                    result[i] |= 0x0F;
                }
            }
            Arrays.fill(pin, (char) 0);
        }
        return result;
    }

    /**
     * The length is fixed at 8 for every certificate info; get2BlockPin sizes its block from this
     * value.
     */
    @Override
    public int getPasswordBlockLength(OCFCertificateInfo _info) {
        return 8;
    }

    /**
     * Every PIN sent to this card goes out as the format 2 block built above.
     */
    @Override
    protected byte[] getPaddedPIN(OCFCertificateInfo _info, char[] _pin) {
        return get2BlockPin(_info, _pin);
    }

    /**
     * Declares the same format 2 block that getPaddedPIN produces, so both paths encode PINs
     * alike.
     */
    @Override
    public PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
    }

    @Override
    public byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        return (byte) 0xff;
    }

    @Override
    protected boolean usesASN1HeaderWithSignHash() {
        return true;
    }

    /**
     * Keys used for encryption get an empty list; every other usage gets six hash names, and each
     * of them has a byte pair in createMSECommand.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        List<String> hashNames = new ArrayList<String>();
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            hashNames.add("SHA1");
            hashNames.add("RIPEMD160");
            hashNames.add("SHA224");
            hashNames.add("SHA384");
            hashNames.add("SHA512");
            hashNames.add("SHA256");
        }
        return hashNames;
    }
    
    /**
     * Wraps the cipher list below; if that list came back empty, the provider is built from an
     * empty list.
     */
    protected AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderDecryption() {
        final List<Algorithm<OCFPrivateKey,?>> listKeyAlgorithms = createDefaultCipherAlgorithms();
        return createAlgorithmProvider(listKeyAlgorithms);
    }
    
    
    
    /**
     * Creates a list of default key algorithms for this provider.
     */
    protected List<Algorithm<OCFPrivateKey,?>> createDefaultCipherAlgorithms() {
        // These algorithms are offered for the CIPHER usage only.
        final List<UsageRelated.Usage> usageList01 = Arrays.asList(UsageRelated.Usage.CIPHER);
        final List<Algorithm<OCFPrivateKey,?>> listKeyAlgorithms01 = new ArrayList<Algorithm<OCFPrivateKey,?>>();
        final OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();

        //RSA/ECB/PKCS1Padding
        try { 
            // Registers PKCS#1 v1.5 RSA decryption under its JCA name with the alias RSA/PKCS1.
            // The parameter spec carries the rsaEncryption identifier with NULL parameters and a
            // URI looked up by the finder. Any exception, for example from the lookup, is logged
            // at debug level and the list is returned without this entry.
            listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey,CardExecutionDecryptRSAParameterSpec>("OCF", usageList01, "RSA/ECB/PKCS1Padding", "RSA/PKCS1", new CardExecutionDecryptRSAParameterSpec("RSA/ECB/PKCS1Padding", new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), finder.findURI("RSA/ECB/PKCS1Padding"), null))); //$NON-NLS-1$
        } catch (Exception e) {
            LOG.debug(e);
        }
 
        return listKeyAlgorithms01;
    }
    
    /**
     * The PKCS#1 padding of this card's decipher output is removed inside decrypt, so there is
     * nothing to adjust here.
     */
    @Override
    protected void adjustForPaddingByte(ResultObject _ro) {
        // nothing to adjust
    }

    /**
     * Get counter out a data array ...
     * 
     * @throws RetryCounterExpiredException if the counter found is 0
     */
    protected int getCounter(final String pinName, byte[] data, byte _wich)
            throws RetryCounterExpiredException {
        // Walks tag-length-value entries of one tag byte, one length byte and the value. For data
        // 83 01 40 82 01 05 and tag 82, the first entry is skipped (index 0 to 3), the second
        // matches, index points to 05, and 5 is returned.
        int index = 0;
        //3B 88 80 31 80 65 B0 83 03 10 36 83 01 40 83 01 02 83 01 88 82 01 00 82 01 90 00
        // 82 01 00 82 01 90
        byte tagID;
        int length;
        while (index < data.length) {
            tagID = data[index++];
            length = data[index++];
            if (tagID == _wich) {
                break;
            }
            index += length;
        }
        // Reached when no entry carries the wanted tag; -1 then means that no counter was found.
        if (index >= data.length) {
            return -1;
        }
        int result = data[index];
        // Bytes are signed in Java, so a value such as 0x90 reads as -112 and is raised to 144.
        if (result < 0){
            result += 256;
        }
        // A counter of zero is reported like the card's own exhausted status 6983, naming the PIN.
        if (result == 0){
            throw new RetryCounterExpiredException(pinName,
                    0x6983,
                    APDUCommands.getVerifyErrorMsg(0x6983));
        }
        return result;
    }

    /**
     * Asks the card for the PIN's retry counter and reads the answer from the status word. For
     * example, 63C2 returns 2, 63C0 and PASSWORD_COUNTER_EXPIRED throw
     * RetryCounterExpiredException, 6985 throws NotYetInitializedException, and any other word,
     * 9000 included, returns -1.
     */
    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info)
            throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException,
            CardTerminalException, ResponseCodeException {
        final String pinName = getPinNameForInfo(_info);
        CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
        log.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false)); //$NON-NLS-1$
        ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        // A null response is treated as the card not answering.
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response")); //$NON-NLS-1$
        }
        log.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false)); //$NON-NLS-1$
        String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // The message is logged only for words outside 63Cx, since those carry the counter and are
        // handled as a normal answer below.
        if ((res.sw() & 0xFFF0) != 0x63C0) {
            log.debug("RC RESULT : " + message); //$NON-NLS-1$
        }
        final int errorCode = res.sw();
        if (errorCode == 0x6985) {
            throw new NotYetInitializedException(pinName, errorCode, message);
        }
        if (errorCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, errorCode, message);
        }
        if ((errorCode != NO_ERROR) && ((errorCode & 0xFFF0) == 0x63C0)) {
            // The low nibble of 63Cx is the number of tries left, so 63C3 yields 3.
            final int retryCounter = errorCode - 0x63C0;
            if (retryCounter == 0) {
                throw new RetryCounterExpiredException(pinName, errorCode, message);
            }
            return retryCounter;
        }
        // retry counter not available
        return -1;
    }

    /**
     * For signing, the hash algorithm MSE is sent to the card here, and the key-selection MSE is
     * returned for the caller to send next; this order must be kept. For decryption the one MSE is
     * only built and returned. SE_AUTHENTIFY and any other type return null and send nothing.
     */
    @Override
    protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info,
            int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {
        switch (_type) {
        case SE_SIGN_HASH:
            // first set the hash algorithm ...
            byte hashAlg = 0x00;
            byte keyAlg = 0x00;
            // Each hash of getAvailableHashAlgorithmNames has a fixed pair in which the key
            // algorithm byte is the hash byte plus 2, e.g. SHA256 gives 40 and 42. Any other name
            // leaves both bytes 0x00, and the commands are still built with them.
            if ("SHA1".equals(_hashAlgorithm)) {
                hashAlg = 0x10;
                keyAlg = 0x12;
            } else if ("SHA256".equals(_hashAlgorithm)) {
                hashAlg = 0x40;
                keyAlg = (byte) 0x42;
            } else if ("RIPEMD160".equals(_hashAlgorithm)) {
                hashAlg = 0x20;
                keyAlg = 0x22;
            } else if ("SHA224".equals(_hashAlgorithm)) {
                hashAlg = 0x30;
                keyAlg = 0x32;
            } else if ("SHA384".equals(_hashAlgorithm)) {
                hashAlg = 0x50;
                keyAlg = 0x52;
            } else if ("SHA512".equals(_hashAlgorithm)) {
                hashAlg = 0x60;
                keyAlg = 0x62;
            }
            // The hash MSE data is 80 01 followed by the hash byte, for example 80 01 40 for
            // SHA256.
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(0x80);
                data.write(0x01);
                data.write(hashAlg);
                CommandAPDU cmd = APDUCommands.createManageSecurityEnvironmentCommand(
                        MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                        MSE_P2_HASH_ALGORITHM,
                        data.toByteArray());
                log.debug("MSE SET HASH ALGORITHM CMD: " + HexString.hexify(cmd.getBuffer())); //$NON-NLS-1$
                ResponseAPDU res = _channel.sendCommandAPDU(cmd);
                if (res == null) {
                    throw new ResponseCodeException(resources.getString("no_response")); //$NON-NLS-1$
                }
                // A failed hash selection aborts with the status word before any key-selection
                // command is built.
                if (res.sw() != NO_ERROR) {
                    throw new ResponseCodeException(res.sw(), "selecting of hash algorithm failed");
                }
                log.debug("MSE SET HASH ALGORITHM RES: " + HexString.hexify(res.getBuffer())); //$NON-NLS-1$
                //now the key selection
                data = new ByteArrayOutputStream();
                // The key-selection data holds the key reference under tag 84 and the key
                // algorithm under tag 80; for a one-byte reference R with SHA256 it reads 84 01 R
                // 80 01 42.
                data.write(0x84);
                data.write(_info.getKeyID().getID().length);
                data.write(_info.getKeyID().getID());
                data.write(0x80);
                data.write(0x01);
                data.write(keyAlg);
                return APDUCommands.createManageSecurityEnvironmentCommand(
                        MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                        MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
            } catch (IOException e) {
            }
            break;
        case SE_DECRYPT:

            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // The length counts one extra byte because 0x80 is written ahead of the key
                // reference inside tag 84; a one-byte reference R gives 84 02 80 R.
                data.write(0x84);
                data.write(_info.getKeyID().getID().length + 1);
                data.write(0x80);
                data.write(_info.getKeyID().getID());
                return APDUCommands.createManageSecurityEnvironmentCommand(
                        MSE_P1_COMPUTE_DIGITAL_SIGNATURE,
                        MSE_P2_ENCRYPTION_OPERATION, data.toByteArray());
            } catch (IOException e) {
            }

            break;
        case SE_AUTHENTIFY:
            return null;
        }
        return null;
    }

    /**
     * Builds the extended length decipher command: header 00 2A 80 86, a block of 0x0101 bytes
     * starting with the padding indicator followed by the encrypted bytes, and Le 01 00.
     */
    @Override
    protected CommandAPDU createDecryptCommand(byte[] _encryptedBytes, byte _paddingIndicator,
            AlgorithmParameters algorithmParameters) {
        // 0x0101 is 257 bytes: one padding indicator byte plus 256 cipher bytes. The buffer holds
        // 4 header bytes, 3 extended length bytes, that block and 2 Le bytes, 266 in total.
        final int blockSize = 0x0101;
        byte[] store = new byte[4 + 3 + blockSize + 2];
        // Bytes that the encrypted data does not reach keep the 0xff fill.
        Arrays.fill(store, (byte) 0xff);
        int i = 0;
        //classbyte
        store[i++] = 0x00;
        //instruction
        store[i++] = (byte) 0x2a;
        //p1
        store[i++] = (byte) 0x80;
        //p2
        store[i++] = (byte) 0x86;
        //body length
        store[i++] = (byte) 0x00;
        //bytes
        store[i++] = (byte) (blockSize >> 8 & 0xFF);
        // Writes 01 01, the extended Lc for the 257-byte block.
        store[i++] = (byte) (blockSize >> 0 & 0xFF);
        // padding indicator
        store[i++] = getPaddingIndicator();
        //data
        System.arraycopy(_encryptedBytes, 0, store, i, _encryptedBytes.length);
        i += _encryptedBytes.length;
        final int resultLength = 256;
        // Extended Le of 256 is written as 01 00.
        store[i++] = (byte) (resultLength >> 8 & 0xFF);
        store[i++] = (byte) (resultLength >> 0 & 0xFF);
        //done
        return new CommandAPDU(store);
    }
    
    /**
     * Builds its own extended decipher APDU, with Lc set to the actual length and not the fixed
     * block of createDecryptCommand, sends it, and removes PKCS#1 type 2 padding from the answer.
     * For 128 encrypted bytes Lc is 00 81 (128 plus the indicator byte); for 256 bytes it is 01
     * 01, making a 266-byte command.
     */
    @Override
    protected ResultObject decrypt(CardChannel _channel, OCFCertificateInfo _info, byte[] _encryptedBytes, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        CommandAPDU cmd = null;
        ResponseAPDU res = null;
        os = new ByteArrayOutputStream();
        // CLASS BYTE
        // 00 - No command chaining|msg
        os.write(0x00);
        // INS
        os.write(0x2A);
        // P1
        os.write(0x80);
        // P2
        os.write(0x86);
        // extended length marker
        os.write(0x00);
        // LC
        os.write((byte) ((_encryptedBytes.length + 1) >> 8));
        // LC
        os.write((byte) ((_encryptedBytes.length + 1) & 0xFF));
        // DATA
        os.write(getPaddingIndicator());
        // DATA
        os.write(_encryptedBytes, 0, _encryptedBytes.length);
        // LE
        os.write(0x01);
        // Le is 01 00, an extended request for 256 bytes.
        os.write(0x00);
        // done
        cmd = new CommandAPDU(os.toByteArray());
        log.debug("DECRYPT CMD : " + HexString.hexify(cmd.getBuffer(), false)); //$NON-NLS-1$
        res = _channel.sendCommandAPDU(cmd);
        
        boolean known = false;
        // The name is compared in lower case, so "OMNIKEY" and "omnikey" both match; the slot is
        // reset only when the terminal is also a PCSCCardTerminal.
        if ((ctReference.getName().toLowerCase().contains("omnikey") || ctReference.getName().toLowerCase().contains("xx44")) //$NON-NLS-1$  //$NON-NLS-2$
                && PCSCCardTerminal.class.isInstance(ctReference)) {
            known = true;
        }
        // The reset of slot 0 follows the send whether or not it succeeded, and comes before the
        // response is checked; a failing reset is ignored.
        if (known) {
            try {
                ((PCSCCardTerminal)ctReference).resetSlot(0);
            } catch (CardTerminalException e) {
                // ignore ...
            }
        }
        
        if (res == null) {
            throw new ResponseCodeException(resources.getString("no_response")); //$NON-NLS-1$
        }
        log.debug("DECRYPT RESULT : " + HexString.hexify(res.getBuffer(), false)); //$NON-NLS-1$
        if (res.sw() != NO_ERROR) {
            throw new ResponseCodeException(res.sw(), APDUCommands
                    .getPerformSecurityOperationErrorMsg(res.sw()));
        }
        ResultObject ro = new ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());
        byte[] resultBytes = (byte[])ro.getResultData();
        // Only data starting 00 02 is unpadded; anything else is returned as the card sent it. For
        // 00 02 A1 B2 C3 00 D1 D2, the scan stops at index 5 and the result is D1 D2 (length 8 - 5
        // - 1).
        if (resultBytes != null && resultBytes.length >= 3 && resultBytes[0] == 0 && resultBytes[1] == 0x02) {
            int i = 2;
            int count = resultBytes.length;
            // Starting at index 2, the scan skips the nonzero padding bytes up to the first 00
            // separator.
            while (i < count && resultBytes[i] != 0){
                i++;
            }
            // No separator before the end means the data is not valid PKCS#1 type 2 output, so
            // nothing is returned.
            if (i >= count) {
                throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
            }
            // i now at the padding-termination 0x00 byte.
            // Copy the data following the padding
            byte[] unpadded = new byte[resultBytes.length - i - 1];
            System.arraycopy(resultBytes, i+1, unpadded, 0, unpadded.length);
            // Encapsulate as result data
            ro.setResultData(unpadded);
        }
        
        return ro;
    }

    /**
     * Builds 00 2A 86 80, a one-byte Lc, the hash bytes and Le 00, so the command is six bytes
     * longer than the hash: a 20-byte hash gives 26 bytes. Since Lc is a single byte, the hash
     * must be 1 to 255 bytes long.
     */
    @Override
    protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        byte[] store = new byte[6 + _hashValue.length];
        //classbyte
        store[0] = 0x00;
        //instruction
        store[1] = (byte) 0x2a;
        //p1
        store[2] = (byte) 0x86;
        //p2
        store[3] = (byte) 0x80;
        //bytes
        store[4] = (byte) _hashValue.length;
        // data
        System.arraycopy(_hashValue, 0, store, 5, _hashValue.length);
        //result
        store[store.length - 1] = (byte) 0x00;
        return new CommandAPDU(store);
    }

    /**
     * Synchronized so that two resets cannot share the card at once, and a no-op when no card is
     * present. It sends MSE RESTORE (INS 22, P1 F3) for security environment 1 and clears the
     * channel state. The response is not checked, any exception ends the reset quietly, and the
     * finally block always destroys the channel manager.
     */
    @Override
    public synchronized void reset() {
        if (!super.isCardPresent()) {
            return;
        }
        CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            CardChannel channel = cardChannelManager.init(this);
            channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 22 f3 01"))); //$NON-NLS-1$
            channel.setState(null);
        } catch (Exception e) {
            return;
        } finally {
            cardChannelManager.destroy();
        }
    }

    /**
     * Reads the image ID from the card.
     * 
     * @return the imageID found, null otherwise.
     */
    public static String getImageID(CardChannel channel, Map<String, String> mapImageID) {
        String imageID = null;

        ResponseAPDU responseAPDU = null;
        try {
            responseAPDU = channel.sendCommandAPDU(new CommandAPDU(HexUtil
                    .parse("A0CA9f6704")));
        } catch (Exception e) {
            log.debug("failed getting image id: " + e.getMessage());
            return null;
        }
        if (responseAPDU == null) {
            return null;
        }
        byte[] data = responseAPDU.data();
        if (responseAPDU.sw() == NO_ERROR && data != null && data.length > 0) {
            // The map only adds a description to the log line and has no effect on the returned
            // value; a key missing from a non-empty map logs "(null)".
            imageID = HexUtil.hexify(data).toLowerCase();
            log.debug("Image-ID: "
                    + imageID
                    + ((mapImageID == null || mapImageID.isEmpty()) ? "" : " ("
                            + mapImageID.get(imageID) + ")"));
        }
        return imageID;
    }

}
