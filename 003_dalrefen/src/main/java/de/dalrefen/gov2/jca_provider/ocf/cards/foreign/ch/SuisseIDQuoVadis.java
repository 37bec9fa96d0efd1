/*
 * Describes another SuisseID variant. It builds the same shape of object tree as the Post variant:
 * an MF application with one PIN, holding a signature application with a certificate file, a
 * signature PIN and a signature key. The card type comes from the overridable getCardTypeEnum.
 * Issuer detection first probes the card for specific files and applications and then checks the
 * PKCS#15 token info, and it reselects the master file after probing whether or not a probe fails.
 * The card also reports a fixed list of hash algorithm names.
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

public class SuisseIDQuoVadis extends SuisseID {

    public SuisseIDQuoVadis() {
        super(false, null, null);
    }

    /**
     * These two bytes must equal the card's historicals exactly in length and content, as checked
     * by historicalsEquals.
     */
    private static final byte[] HISTORICALS = HexUtil.parse("c8 08");
    private static final String ISSUER_CONSTANT = "SuisseID - QuoVadis";
    private static final String TOKEN_INFO_CONTENT = "QuoVadis SuisseID";

    /**
     * {@inheritDoc }
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // A fresh card ID is taken from the registry on each call; every other ID in the tree is a
        // constant, shared across cards and distinguished by card ID, terminal and slot.
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfMFApplication = 1000000;
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        long idOfPin = 2000001;

        byte pinID = 0x01;

        // This PIN is tied to key ID 4000003 through the trailing array and lives in the MF, not
        // in the signature application.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschlüsselungs-PIN", idOfPin,
                CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{4000003});

        // Build the child application before the MF manager so that the manager holds it when the
        // MF application is created.
        CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationSIGN);
        mfManager.putPin(pin);
        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        // The type comes from getCardTypeEnum rather than a fixed constant, so a subclass can
        // report a different card type and still reuse this tree.
        Card card = new CardImpl( getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
                getCardTypeEnum().getType(), super.getCard(), mfApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        return card;
    }

    private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
        long idOfApplication = 1000001;
        long idOfPin = 2000002;
        long idOfFile01 = 3000001;
        long idOfKey01 = 4000001;
        KeyID k01 = new KeyID("02");

        byte pinID = (byte) 0x81;

        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
        // The model's certificate file is read from this absolute path. createCertificateInfos
        // names its path separately, so changing one leaves the other as it is.
        FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044302");

        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile01, idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, null, null);

        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01,
                idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin,
                CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{idOfKey01});
        // The key combines the DEFAULT_SIGNATURE and SIGNATURE types and links back to file
        // 3000001, PIN 2000002 and key reference 02.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(
                new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),
                fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01,
                idOfPin, k01);
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        CardApplication applicationApp = new CardApplicationImpl("signApp", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(
                new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntry01, managerApp, idOfCard, idOfMFApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(file01);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);
        return applicationApp;

    }

    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        // The single certificate info uses key ID 01 and PIN reference 0x01, the same reference
        // given to the MF PIN in createCardInt.
        return new OCFCertificateInfo[]{new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00"),
                    new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044305"),
                    new KeyID("01"), (byte) 0x01, OCFCertificateInfo.ChainEntry.USER)};

    }

    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        return null;
    }

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    /**
     * createCardInt calls this, so overriding it changes the type of every card this class builds.
     */
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.QUOVADIS_SUISSEID;
    }

    @Override
    protected String getIssuerConstant() {
        return ISSUER_CONSTANT;
    }

    /**
     * Returns the names of the hash algorithms supported by this card.
     * @param _info which certificateInfo will be used for getting the list
     * @return a List of String with the available hash algorithm
     */
    @Override
    public java.util.List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        // The list is the same whatever _info is passed. Arrays.asList returns a fixed-size list,
        // so callers cannot add or remove entries.
        return Arrays.asList(new String[]{"SHA1", "RIPEMD160", "SHA384", "SHA512", "SHA256"});
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        // The comparison uses getHistoricals, so it follows any override of that method.
        return Arrays.equals(getHistoricals(), _historicals);
    }

    @Override
    protected String readIssuerFromATR(final opencard.core.service.CardChannel _channel) {
        boolean isQuoVadis;
        try {
            // The && chain stops at the first failed probe, so later probes are never sent to the
            // card. A match needs all four files, the application at "d27600006601", and the
            // absence of the "501550724b01" application.
            isQuoVadis =
                    super.existsFile(_channel, "4302") && super.existsFile(_channel, "4305") && super.existsFile(_channel, "4301") && super.existsFile(_channel, "4303") 
                    && super.existsApplication(_channel, "04", "d27600006601") && !super.existsApplication(_channel, "08", "501550724b01");
        } finally {
            // The master file is reselected even when a probe throws, so the token info read below
            // starts from the MF. An error during reselection is swallowed so that it cannot
            // replace the probe's own exception.
            try {
                super.selectMasterFile(_channel);
            } catch (Exception _ex) {
            }
        }
        if (isQuoVadis) {
            // When the layout matches but the token text is missing, the result is an empty,
            // non-null issuer; a failed layout check returns null instead.
            String issuer = ""; 
            String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
            if (pkcs15TokenInfo != null && pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0) {
                issuer = ISSUER_CONSTANT;
            }
            return issuer;
        }
        return null;

    }

    /**
     *
     * @return a display name for this implementation
     */
    @Override
    public String getDisplayName() {
        // The name is fixed and, unlike the Post variant, does not depend on isMultiSign.
        return "SuisseID - Quo Vadis (218, 205g, 205r)";
    }
}
