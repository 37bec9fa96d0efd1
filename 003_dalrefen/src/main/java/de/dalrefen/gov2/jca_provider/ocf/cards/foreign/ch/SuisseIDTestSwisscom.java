/*
 * Describes the Swisscom SuisseID test card to the card framework. createCardInt builds a
 * master-file application with a card-level PIN and a signing application (one certificate file,
 * PIN and key), then wraps that application in a card object. The card is recognised by exact
 * historical bytes plus a Swisscom marker in its PKCS#15 token info. For signing it supplies two
 * fixed-format APDUs, a security-environment command without data and a signature command that
 * carries the hash, and it offers SHA1 as its only hash.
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

import java.security.AlgorithmParameters;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;

/**
 * Implementation for SuisseID test card from Swisscom.
 */
public class SuisseIDTestSwisscom extends SuisseID {

    public SuisseIDTestSwisscom() {
        super(false, false, false);
    }

    /**
     * Same bytes as the Post test card class, so historicalsEquals alone cannot tell the two
     * apart; the token-info marker decides.
     */
    private static final byte[] HISTORICALS = HexUtil.parse("c8 08"); //$NON-NLS-1$

    private static final String ISSUER_CONSTANT = "Swisscom - Digitial Identity Card"; //$NON-NLS-1$

    /**
     * Substring searched for in the PKCS#15 token info; a match at any position identifies this
     * card.
     */
    private static final String TOKEN_INFO_CONTENT = "Swisscom TrustCert Signature";

    /**
     * Only SHA1 is offered, so the hash reaching createSignHashCommand is 20 bytes long; the list
     * ignores _info and has a fixed size.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        return Arrays.asList(new String[] { "SHA1" });
    }

    /**
     * Builds the tree bottom-up: the signing application, then the MF manager holding it and the
     * card-level PIN, then the MF application over that manager, and last the card.
     */
    @Override
    protected de.dalrefen.gov2.jca_provider.ocf.model.Card createCardInt(
            Terminal terminal, int slotID) {

        // Only the card id comes from the registry; all other ids are fixed constants that every
        // object built here shares, and each object also gets this card id.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

        long idOfMFApplication = 1000000L;

        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00"); //$NON-NLS-1$
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

        long idOfPin = 2000001L;
        byte pinID = 0x01;
        // Card-level PIN with PIN id 0x01 in the MF manager; its id array holds 4000003, where the
        // signing PIN's array holds its key id.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK,
                "PIN", //$NON-NLS-1$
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

        CardApplication mfApplication = new CardApplicationImpl(
                "MF", //$NON-NLS-1$
                idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF,
                mfManager, idOfCard, idOfMFApplication, terminal.getID(),
                slotID, this, CardObjectRegistryImpl.getInstance());

        // The card has type SWISSCOM_SUISSEID, and its name is the display name plus the card id,
        // e.g. "SuisseID Test - Swisscom (409)-7" for id 7.
        Card card = new CardImpl(
                this.getDisplayName() + "-"
                        + String.valueOf(idOfCard),
                idOfCard, Card.CardTypeEnum.SWISSCOM_SUISSEID.getType(),
                super.getCard(), mfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance());

        return card;
    }

    /**
     * Builds the signing application: a transparent certificate file at absolute path
     * 501543044303, a signature PIN with id 0x81 and a signature key with reference 02, all
     * sharing one FileEntry. Key, file and PIN refer to each other by id, so an id change must be
     * made in every place it is passed.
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
                "501543044303"); //$NON-NLS-1$
        // Pairs the application, selected by name, with the certificate file, selected by absolute
        // path.
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);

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

        // The caller puts this application into the MF manager; file, PIN and key live in its own
        // manager.
        applicationApp.putFile(file01);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);

        return applicationApp;
    }

    /**
     * Single certificate entry: MF path, certificate file 501543044305, key reference 01 and PIN
     * id 0x01.
     */
    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        return new OCFCertificateInfo[] { new OCFCertificateInfo(
                new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00"), //$NON-NLS-1$
                new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044305"), //$NON-NLS-1$
                new KeyID("01"), //$NON-NLS-1$
                (byte) 0x01, OCFCertificateInfo.ChainEntry.USER) };
    }

    /**
     * Returns the same header-only command on every call, whatever the channel, certificate info,
     * type or hash algorithm; 0x22 is the ISO 7816 MANAGE SECURITY ENVIRONMENT instruction.
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel,
            OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException,
            ResponseCodeException {
        return new CommandAPDU(HexUtil.parse("0022f301"));
    }

    /**
     * Builds a PERFORM SECURITY OPERATION command (instruction 0x2A) as hex text: header 002a9e9a,
     * the hash length in hex, the hash bytes, then a trailing 00 that asks for the response data.
     * For a 20-byte SHA1 hash the length 20 is written in hex and followed by 40 hex digits of
     * hash.
     */
    @Override
    protected final CommandAPDU createSignHashCommand(final byte[] _hashValue, AlgorithmParameters algorithmParameters) {
        CommandAPDU cmd = new CommandAPDU(HexUtil.parse("002a9e9a"
                + HexUtil.hexify(_hashValue.length) + HexUtil.hexify(_hashValue) + "00")); //$NON-NLS-1$
        return cmd;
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
     * Exact byte comparison with HISTORICALS; the Post test card class matches the same bytes.
     */
    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        return Arrays.equals(this.getHistoricals(), _historicals);
    }

    /**
     * Reads the PKCS#15 token info through the superclass rather than the ATR; returns
     * ISSUER_CONSTANT only when the text contains TOKEN_INFO_CONTENT, and null when the read gives
     * null or the marker is absent.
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
     * Also serves as the prefix of every card name built in createCardInt.
     */
    @Override
    public String getDisplayName() {
        return "SuisseID Test - Swisscom (409)";
    }
}
