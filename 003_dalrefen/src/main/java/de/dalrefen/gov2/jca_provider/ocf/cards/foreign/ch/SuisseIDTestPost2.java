/*
 * Describes a SuisseID test card to the card framework: it builds an in-memory object tree for the
 * card, recognises the card, and offers a console dump of its certificate files. createCardInt
 * builds a master-file application that holds a card-level PIN and the signing application from
 * createSignApp, then wraps that application in a card object. Every object is given the card id
 * from the shared registry, the terminal id and the slot. The card is recognised by exact
 * historical bytes plus a marker string in its PKCS#15 token info. dumpCard, getFileBytes and
 * getCertificate are static helpers that send raw APDUs over the channel directly.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Implementation for SuisseID card implementation from POST test card.
 */
public class SuisseIDTestPost2 extends SuisseID {

    public SuisseIDTestPost2() {
        super(false, null, null);
    }

    /**
     * Returned by getIssuerConstant, and by readIssuerFromATR when the token-info marker is found.
     */
    private static final String ISSUER_CONSTANT = "Post SuisseID"; //$NON-NLS-1$

    /**
     * Compared byte for byte in historicalsEquals; the Swisscom test card class holds the same
     * bytes, so the marker check in readIssuerFromATR is what tells the two apart.
     */
    private static final byte[] HISTORICALS = HexUtil.parse("c8 08"); //$NON-NLS-1$

    /**
     * Substring searched for in the PKCS#15 token info text; a match at any position identifies
     * this card.
     */
    private static final String TOKEN_INFO_CONTENT = "SwissSign_Token";

    /**
     * Builds the tree bottom-up: first the signing application, then the master-file manager that
     * receives it and the card-level PIN, then the MF application over that manager, and last the
     * card. Each container is built only after the children it is handed already exist.
     */
    @Override
    protected de.dalrefen.gov2.jca_provider.ocf.model.Card createCardInt(
            Terminal terminal, int slotID) {

        // Only the card id comes from the registry; the application, PIN, file and key ids below
        // are fixed constants, the same for every card built here, and every object is also given
        // this card id.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

        long idOfMFApplication = 1000000L;

        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00"); //$NON-NLS-1$
        // The MF reference serves as both the directory and the file of this entry.
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        long idOfPin = 2000001L;
        byte pinID = 0x01;
        // Card-level PIN with PIN id 0x01, kept in the MF manager; its last argument is an id
        // array, which in createSignApp carries the id of the key its PIN belongs to, and here
        // holds 4000003.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
                "Authentisierungs-/Verschlüsselungs-PIN", //$NON-NLS-1$
                idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard,
                idOfMFApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), pinID,
                new long[] { 4000003L });

        CardApplication applicationSIGN = createSignApp(terminal, slotID,
                idOfCard, idOfMFApplication, idOfPin);
        CardObjectManager mfManager = new CardObjectManagerImpl(
                idOfMFApplication);
        mfManager.putApplication(applicationSIGN);

        mfManager.putPin(pin);

        // Passes idOfMFApplication in the slot where the signing application passes its parent id,
        // so the MF application refers to itself as its parent.
        CardApplication mfApplication = new CardApplicationImpl(
                "MF", //$NON-NLS-1$
                idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF,
                mfManager, idOfCard, idOfMFApplication, terminal.getID(),
                slotID, this, CardObjectRegistryImpl.getInstance());

        // The name is the display name plus the card id, e.g. card id 7 gives "SuisseID Test -
        // Post (408)-7".
        Card card = new CardImpl(
                this.getDisplayName() + "-"
                        + String.valueOf(idOfCard),
                idOfCard, Card.CardTypeEnum.POSTMAIL_SUISSEID.getType(),
                super.getCard(), mfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance());

        return card;
    }

    /**
     * Builds the signing application: one transparent certificate file, one signature PIN with id
     * 0x81 and one signature key with key reference 02, all sharing one FileEntry that pairs the
     * application, selected by name, with the certificate file, selected by absolute path. The key
     * points to the file and PIN by id, the file to the key, and the PIN to the key through its id
     * array, so an id change must be made everywhere it is passed.
     */
    private CardApplication createSignApp(Terminal terminal,
            int slotID, long idOfCard, long idOfMFApplication,
            long idOfPinCH) {

        long idOfApplication = 1000001L;

        long idOfPin = 2000002L;

        long idOfFile01 = 3000001L;

        long idOfKey01 = 4000001L;

        KeyID k01 = new KeyID("02"); //$NON-NLS-1$

        byte pinID = (byte) 0x81;

        FileReference dirRefApp = new FileReference(
                SELECT_P1_VIA_FILENAME, "d27600006601"); //$NON-NLS-1$

        FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,
                "501543044305"); //$NON-NLS-1$
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);

        // Ties together the card, PIN, file and key ids and marks the certificate as the user
        // entry of the chain.
        OCFCertificateInfo info01 = new OCFCertificateInfo(
                idOfCard, idOfPin, idOfFile01, idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, null, null);

        CardFile file01 = new CardFileImpl(
                Disposeable.NO_LOCK, "cerSig1", //$NON-NLS-1$
                idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), idOfKey01);

        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
                "Signatur-PIN", //$NON-NLS-1$
                idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01,
                idOfCard, idOfApplication, terminal.getID(),
                slotID, this,
                CardObjectRegistryImpl.getInstance(), pinID,
                new long[] { idOfKey01 });

        // The key type combines the default-signature and signature types into one value.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK,
                "SignatureKey", idOfKey01, //$NON-NLS-1$
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
                        CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType() }),
                fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), info01, idOfFile01,
                idOfPin, k01);

        CardObjectManager managerApp = new CardObjectManagerImpl(
                idOfApplication);
        CardApplication applicationApp = new CardApplicationImpl(
                "signApp", //$NON-NLS-1$
                idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE
                        .getType() }), fileEntry01, managerApp, idOfCard,
                idOfMFApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance());

        // File, PIN and key go into this application's own manager; the caller then puts the
        // application into the MF manager.
        applicationApp.putFile(file01);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    /**
     * Single certificate entry: MF path, certificate file 501543044305 (the same path as the
     * signing file in createSignApp), key reference 01 and PIN id 0x01.
     */
    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        return new OCFCertificateInfo[] { new OCFCertificateInfo(
                new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00"), //$NON-NLS-1$
                new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044305"), //$NON-NLS-1$
                new KeyID("01"), //$NON-NLS-1$
                (byte) 0x01, OCFCertificateInfo.ChainEntry.USER) };
    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel,
            OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {
        return null;
    }

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected String getIssuerConstant() {
        return ISSUER_CONSTANT;
    }

    /**
     * Reads the PKCS#15 token info through the superclass rather than the ATR, and returns
     * ISSUER_CONSTANT only when that text contains TOKEN_INFO_CONTENT; a null read or a text
     * without the marker gives null.
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        String issuer = null;

        String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);

        if (pkcs15TokenInfo != null) {
            if (pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0) {
                issuer = ISSUER_CONSTANT;
            }
        }

        return issuer;
    }

    /**
     * Diagnostic console dump: prints the token info as hex, the marker and its index (-1 when
     * absent), then for each of four certificate files its length, its hex content and the parsed
     * certificate. pkcs15TokenInfo must not be null, because its methods are called directly; a
     * file that cannot be read prints length 0 and a null certificate.
     */
    public static void dumpCard(CardChannel _channel, String pkcs15TokenInfo) {
        System.out.println("\n" + HexUtil.dump(pkcs15TokenInfo.getBytes()));
        System.out.println(TOKEN_INFO_CONTENT);
        System.out.println(pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT));
        byte[] fileBytes = getFileBytes(_channel, "501543044305");
        System.out.println("501543044305: " + fileBytes.length + " - " + HexUtil.hexify(fileBytes));
        System.out.println(getCertificate(fileBytes));
        
        fileBytes = getFileBytes(_channel, "501543044304");
        System.out.println("501543044304: " + fileBytes.length + " - " + HexUtil.hexify(fileBytes));
        System.out.println(getCertificate(fileBytes));
        
        fileBytes = getFileBytes(_channel, "501543044303");
        System.out.println("501543044303: " + fileBytes.length + " - " + HexUtil.hexify(fileBytes));
        System.out.println(getCertificate(fileBytes));
        
        fileBytes = getFileBytes(_channel, "501543044302");
        System.out.println("501543044302: " + fileBytes.length + " - " + HexUtil.hexify(fileBytes));
        System.out.println(getCertificate(fileBytes));

    }

    /**
     * Parses X.509 through the JCA factory; any failure, including the empty array that
     * getFileBytes returns on error, yields null instead of an exception.
     */
    private static Certificate getCertificate(byte[] data) {
        Certificate cert = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = cf.generateCertificate(new ByteArrayInputStream(data));
        } catch (Exception e) {}
        return cert;
        
    }



    /**
     * Selects the file by its ID, then reads it in 256-byte blocks and appends each block that
     * answers NO_ERROR, stopping at the first read that does not. The result is empty when the
     * select fails or any exception occurs, and the MF is selected again in finally in every case,
     * so later commands start from the root.
     */
    private static byte[] getFileBytes(CardChannel channel, String fileID) {
        byte[] result = new byte[0];
        try {

            // The length byte is written as "0" plus the decimal byte count: the 12-digit ID
            // 501543044305 has 6 bytes, giving 00a4080c06501543044305. This forms a single length
            // byte only for IDs of at most nine bytes.
            ResponseAPDU r = channel.sendCommandAPDU(new CommandAPDU(
                    HexUtil.parse("00a4080c0" + fileID.length() / 2 + fileID)));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (r.sw() == NO_ERROR) {
                int i = 0;
                // No block count bounds the loop; it ends only when the card rejects a read, such
                // as one past the end of the file.
                while (r.sw() == NO_ERROR) {
                    // i becomes P1 as two hex digits with P2 00, so block i starts at
                    // offset i*256 (block 1 at 0x0100). The trailing 000100 asks for 256 bytes.
                    r = channel.sendCommandAPDU(new CommandAPDU(HexUtil
                            .parse("00b0" + String.format("%02x", i) + "00000100")));
                    if (r.sw() == NO_ERROR) {
                        baos.write(r.data());
                    } else {
                        break;
                    }
                    i++;
                }
            }
            result = baos.toByteArray();
        } catch (Exception e1) {
            result = new byte[0];
        } finally {
            try {
                // select MF
                channel.sendCommandAPDU(new CommandAPDU(HexUtil
                        .parse("00a4080c023f00")));
            } catch (Exception e1) {

            }
        }
        return result;
    }

    /**
     * Fixed list regardless of _info; Arrays.asList gives a fixed-size list, so callers cannot add
     * or remove entries.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        return Arrays.asList(new String[] { "SHA1", "RIPEMD160", "SHA384", "SHA512", "SHA256" });
    }


    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        return Arrays.equals(this.getHistoricals(), _historicals);
    }

    /**
     * Also serves as the prefix of every card name built in createCardInt.
     */
    @Override
    public String getDisplayName() {
        return "SuisseID Test - Post (408)";
    }
}
