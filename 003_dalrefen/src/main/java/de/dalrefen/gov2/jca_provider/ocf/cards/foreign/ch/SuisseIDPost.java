/*
 * Describes one SuisseID card variant: it is recognised by an exact historical-bytes match and by
 * PKCS#15 token info that contains a fixed text, and it builds an in-memory object tree for that
 * card. createCardInt creates a master-file application that holds one PIN and the signature
 * application returned by createSignApp. That signature application holds one certificate file, a
 * signature PIN and a signature key, which refer to each other by fixed numeric IDs.
 * createCertificateInfos describes the same certificate path, key ID and PIN reference separately
 * from that tree.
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

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;

public class SuisseIDPost extends SuisseID {

    public SuisseIDPost() {
        super(null, null, null);
    }

    /**
     * historicalsEquals compares these with Arrays.equals, so the card's historicals must have the
     * same length and every byte must match; a prefix or partial match is rejected.
     */
    private static final byte[] HISTORICALS = HexUtil.parse("4b 53 77 69 73 73 53 69 67 6e");
    /**
     * Both createSignApp and createCertificateInfos use this path, so the model's certificate file
     * and the certificate info always point at the same file.
     */
    private static final String SIGCERT_FILEID = "501543044305";
    private static final String ISSUER_CONSTANT = "Post SuisseID";
    private static final String TOKEN_INFO_CONTENT = "SwissSignID";


    /**
     * {@inheritDoc }
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // Only the card ID comes from the registry and is new on each call. The application, PIN,
        // file and key IDs below are fixed numbers, so objects of different cards are told apart
        // by the card ID, terminal ID and slot passed with them.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfMFApplication = 1000000;
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        // The master file is addressed with the same reference for both its directory and its
        // file.
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        long idOfPin = 2000001;

        byte pinID = 0x01;

        // The trailing array lists the key IDs this PIN is tied to; here that is the single ID
        // 4000003.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschlüsselungs-PIN", idOfPin,
                CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{4000003});

        // The signature application is built first so it can be put into the MF manager before
        // that manager is wrapped by the MF application.
        CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationSIGN);
        mfManager.putPin(pin);
        // The MF application passes its own ID as its parent ID, which makes it the root of the
        // tree.
        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        // With card ID 7 and no MultiSign, the name is "SuisseID Post CH (215, 216)-7".
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
                Card.CardTypeEnum.POSTMAIL_SUISSEID.getType(), super.getCard(), mfApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        return card;
    }

    /**
     * Builds the signature application, selected by file name, whose members cross-link by ID: the
     * file and the PIN name key 4000001, and the key names file 3000001 and PIN 2000002. info01
     * ties all four IDs to the card.
     */
    private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        long idOfApplication = 1000001;
        long idOfPin = 2000002;
        long idOfFile01 = 3000001;
        long idOfKey01 = 4000001;
        KeyID k01 = new KeyID("02");

        // The cast is needed because 0x81 (129) exceeds the byte range; the stored value is -127.
        // It differs from the MF PIN's reference 0x01.
        byte pinID = (byte) 0x81;

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
        FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, SIGCERT_FILEID);

        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile01, idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, null, null);

        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01,
                idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin,
                CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{idOfKey01});
        // BIT.combineTypes merges both types, so the key counts as the default signature key and
        // as a signature key.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),
                fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01,
                idOfPin, k01);
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // The parent ID is idOfMFApplication, which places this application under the MF in the
        // tree.
        CardApplication applicationApp = new CardApplicationImpl("signApp", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(
                new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntry01, managerApp, idOfCard, idOfMFApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        // The file, PIN and key are added after construction, through the application that owns
        // managerApp.
        applicationApp.putFile(file01);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);
        return applicationApp;

    }

    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        // Returns exactly one entry. It selects the MF by absolute path and uses key ID 02 with
        // PIN reference 0x81, matching createSignApp.
        return new OCFCertificateInfo[]{new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00"),
                    new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, SIGCERT_FILEID),
                    new KeyID("02"), (byte) 0x81, OCFCertificateInfo.ChainEntry.USER)};

    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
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

    @Override
    protected String readIssuerFromATR(final opencard.core.service.CardChannel _channel) {
        String issuer = null;
        String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
        // The text may appear anywhere in the token info. A null token info, or one without the
        // text, leaves the issuer null.
        if (pkcs15TokenInfo != null && pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0) {
            issuer = ISSUER_CONSTANT;
        }
        return issuer;

    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        // This goes through getHistoricals, so a subclass override of that method also changes
        // what matches here.
        return Arrays.equals(getHistoricals(), _historicals);
    }
    
    /**
     *
     * @return a display name for this implementation
     */
    @Override
    public String getDisplayName() {
        // No separator is inserted, so with MultiSign the name is "MultiSignSuisseID Post CH (215,
        // 216)".
        return ((isMultiSign()) ? "MultiSign" : "") + "SuisseID Post CH (215, 216)";
    }
}
