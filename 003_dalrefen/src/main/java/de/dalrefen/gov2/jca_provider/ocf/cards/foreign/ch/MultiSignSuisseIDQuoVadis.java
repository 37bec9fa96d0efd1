/*
 * Describes a second card type with the same c8 08 historicals, recognised instead by its file and
 * application layout. It builds a card tree of one PIN and one signing application holding one
 * certificate file and one key. It declares a single user certificate and builds its Manage
 * Security Environment command for digital signatures. Initialization checks always answer true
 * and retry counts always answer -1 without touching the card. readIssuerFromATR decides whether
 * the inserted card belongs to this type: first by probing files and applications, then by looking
 * at the PKCS#15 token info.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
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

public class MultiSignSuisseIDQuoVadis extends SuisseID {

    public MultiSignSuisseIDQuoVadis() {
        super(true, null, null);
    }

    /**
     * These bytes equal those of the EIDV variant, so the historicals alone cannot tell the two
     * apart; readIssuerFromATR does that by probing files.
     */
    private static final byte[] HISTORICALS = HexUtil.parse("c8 08");

    private static final String ISSUER_CONSTANT = "SuisseID - QuoVadis";

    private static final String SIG_CERT_FID = "501543044301";

    /**
     * readIssuerFromATR sets the issuer only when the token info does not contain this text.
     */
    private static final String TOKEN_INFO_CONTENT = "QuoVadis SuisseID";

    /**
     * Same bottom-up tree as the EIDV variant: PIN and application first, then the MF manager, the
     * MF application and the Card. Only the card ID comes from the registry.
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
        // id of the new card
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        // mf
        long idOfMFApplication = 1000000;
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // mf - pin
        long idOfPin = 2000001;
        byte pinID = 1;
        // {4000001} must stay equal to idOfKey01 in createDecAutApp, which binds this PIN to the
        // key.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschl\u00fcsselungs-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[] { 4000001 });
        // mf/signature application
        CardApplication applicationSIGN = createDecAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationSIGN);
        mfManager.putPin(pin);
        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.QUOVADIS_SUISSEID.getType(),
                super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        return card;
    }

    /**
     * Creates one transparent certificate file and one signature key with key ID 01, cross-linked
     * through idOfFile01 and idOfKey01. Both sit under the directory path 501550724B01, and the
     * key names the PIN through idOfPinCH.
     */
    private CardApplication createDecAutApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication,
            long idOfPinCH) {
        long idOfApplication = 1000001;
        long idOfFile01 = 3000001;
        long idOfKey01 = 4000001;
        KeyID k01 = new KeyID("01");
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B01");
        FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, SIG_CERT_FID);
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        // create Instance - File, Key, Pin/Puk, Application ...
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01,
                OCFCertificateInfo.ChainEntry.USER, null, null);
        // files
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        // keys
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType() }), fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);
        // manager
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // application
        CardApplication applicationApp = new CardApplicationImpl("signApp", idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }), fileEntry01,
                managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(file01);
        applicationApp.putKey(key01);
        return applicationApp;
    }

    /**
     * Returns one user certificate entry with index 1 and key reference 02, while the key object
     * from createDecAutApp carries key ID 01.
     */
    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        FileReference mfPath = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "3f00");
        FileReference certPath = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, SIG_CERT_FID);
        KeyID keyID = new KeyID("02");
        byte index = 0x01;
        OCFCertificateInfo[] ret = new OCFCertificateInfo[] { new OCFCertificateInfo(mfPath, certPath, keyID, index,
                OCFCertificateInfo.ChainEntry.USER), };
        return ret;
    }

    /**
     * Data is a tag byte 0x83, a length byte and the key ID; key reference 02 gives 83 01 02. P2
     * selects digital signature computation, and the type, algorithm and parameters do not change
     * the command.
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type,
            String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        byte[] keyID = _info.getKeyID().getID();
        byte[] data = new byte[2 + keyID.length];
        data[0] = (byte) 0x83;
        data[1] = (byte) keyID.length;
        System.arraycopy(keyID, 0, data, 2, keyID.length);
        return APDUCommands.createManageSecurityEnvironmentCommand((byte) 0x01, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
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
     * Exact byte comparison; null or any other length gives false.
     */
    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        return Arrays.equals(getHistoricals(), _historicals);
    }

    @Override
    public synchronized boolean isKeyInitialized(OCFCertificateInfo _info) throws ResponseCodeException, CardTerminalException {
        return true;
    }

    /**
     * Always -1 without a card query; final, so subclasses cannot change it.
     */
    @Override
    public final synchronized int getRetryCount(CardPin _pin) throws NotYetInitializedException, RetryCounterExpiredException, PinDeactivatedException {
        return -1;
    }

    @Override
    public final synchronized int getRetryCount(OCFCertificateInfo _info) throws NotYetInitializedException, RetryCounterExpiredException, PinDeactivatedException {
        return -1;
    }

    /**
     * Answers true without using the channel.
     */
    @Override
    protected synchronized boolean isInitialized(CardChannel _channel, CardPin _pin) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
        return true;
    }

    @Override
    protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
        return true;
    }

    @Override
    protected final int getRetryCount(CardChannel _channel, CardPin pin) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException, PinDeactivatedException {
        return -1;
    }

    @Override
    protected final int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        return -1;
    }

    /**
     * Has three outcomes. null means the file layout did not match. ISSUER_CONSTANT means it
     * matched and the token info was read without TOKEN_INFO_CONTENT. An empty string covers the
     * other matching cases.
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
        boolean matches;
        try {
            // The && chain stops at the first failed check. Files 4302, 4301 and 4303 must exist,
            // 4305 must not, the application d27600006601 must be absent and 501550724b01 present.
            matches = super.existsFile(_channel, "4302")
                    && !super.existsFile(_channel, "4305")
                    && super.existsFile(_channel, "4301")
                    && super.existsFile(_channel, "4303")
                    && !super.existsApplication(_channel, "04", "d27600006601")
                    && super.existsApplication(_channel, "08", "501550724b01");
        } finally {
            // back to the master file before the token info is read
            try {
                // Errors here are ignored so that the probe result, or an exception from the
                // probes, is not replaced by a select failure.
                super.selectMasterFile(_channel);
            } catch (Exception e) {
            }
        }
        if (!matches) {
            return null;
        }
        String issuer = "";
        String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
        // indexOf below zero means the text is absent. Token info that does contain it, or no
        // token info at all, leaves the issuer empty.
        if (pkcs15TokenInfo != null && pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) < 0) {
            issuer = ISSUER_CONSTANT;
        }
        return issuer;
    }

    @Override
    public String getDisplayName() {
        return "Multi Sign SuisseID - QuoVadis (219)";
    }
}
