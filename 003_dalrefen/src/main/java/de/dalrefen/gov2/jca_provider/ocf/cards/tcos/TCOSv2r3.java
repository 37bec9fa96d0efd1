/*
 * Adapts the shared GovCS card-service logic to one card operating system family. It recognises
 * the card by its historical bytes and records the release digit for getOSName. It builds a fixed
 * object tree for each inserted card: a master-file application holding one signature application
 * with one PIN, two certificate files and two keys. It also reads PIN retry counters through
 * APDUs, builds MSE commands for decryption and authentication, and resets a card by clearing
 * channel state and reselecting the master file. The only mutable state is releaseNumber, which
 * historicalsEquals writes and getOSName reads.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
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

import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TCOSv2r3 extends GovCS {

    private static final Log log = LogFactory.getLog(TCOSv2r3.class);
    /**
     * Returned by getHistoricals as the same array instance on every call, so any caller that
     * changes it changes it for all later calls.
     */
    private static final byte[] HISTORICALS = HexString.parseHexString("00 64 05 60 02 03 31 80 90 00");
    /**
     * Stays "?" until historicalsEquals accepts a card, then holds "2" or "3"; getOSName shows
     * whichever value was set last.
     */
    private String releaseNumber = "?";

    /**
     * Package-private, so only classes in this package can subclass this abstract service.
     */
    TCOSv2r3() {
    }

    /**
     * A CyberJack reader always reports true; any other reader defers to the GovCS decision.
     */
    @Override
    public boolean isPinpadUsableInitCaseForT50PinOfVariableLength() {
        if (super.isCyberJack())
            return true;
        else
            return super.isPinpadUsableInitCaseForT50PinOfVariableLength();
    }

    /**
     * Same reader rule as the init case: true for a CyberJack, otherwise the GovCS answer.
     */
    @Override
    public boolean isPinpadUsableChangeCaseForT50PinOfVariableLength() {
        if (super.isCyberJack())
            return true;
        else
            return super.isPinpadUsableChangeCaseForT50PinOfVariableLength();
    }

    /**
     * Probes the PIN state only for its exceptions and ignores the count. A
     * NotYetInitializedException gives 6. A successful probe, a blocked PIN or a deactivated PIN
     * gives 12. Other exceptions from the probe are not caught here.
     */
    @Override
    public int getMaxPINLength(OCFCertificateInfo _info) {
        final int maxEnterMax = 12;
        final int initialEnterMax = 6;
        try {
            // if not yet initialized we have to return the max enter length
            // of initial use = 6
            getRetryCount(_info);
        } catch (NotYetInitializedException e) {
            // not initialized yet, max is 6
            return initialEnterMax;
        } catch (RetryCounterExpiredException | PinDeactivatedException e) {
            // A blocked or deactivated PIN is treated like an initialised one, so the longer limit
            // of 12 applies.
            return maxEnterMax;
        }
        // initialized
        return maxEnterMax;
    }

    /**
     * Used by createCardInt as the type of the Card object it builds.
     */
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.TELESEC_PKS;
    }

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    /**
     * Runs the GovCS comparison first, and only then checks byte 5, which must be 2 or 3. For
     * example, byte 5 = 3 sets releaseNumber to "3", and getOSName then returns "(TCOS v.2 r.3)".
     * A rejected card leaves releaseNumber as it was.
     */
    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
        if (!super.historicalsEquals(_historicals))
            return false;
        // telesec pks card
        if (_historicals[5] != 2 && _historicals[5] != 3)
            return false;
        // Byte.toString gives the decimal digit, which is the text getOSName shows.
        releaseNumber = Byte.toString(_historicals[5]);
        return true;
    }

    @Override
    public String getOSName() {
        return "(TCOS v.2 r." + releaseNumber + ')';
    }

    @Override
    protected boolean usesNullPIN() {
        return true;
    }

    /**
     * Only the card ID comes from the registry. The master-file application ID 1000000 and every
     * ID set in createApp are constants, so each card built here reuses the same object IDs under
     * a new card ID.
     */
    @Override
    protected Card createCardInt(final Terminal terminal, final int slotID) {
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfPinCH = -1L;
        long idOfMFApplication = 1000000L;
        // Application 01
        CardApplication application01 = createApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCH);
        // The master file's FileEntry uses the same reference for both its directory and its file.
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(application01);
        CardApplication mfApplication = new CardApplicationImpl(
                "MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                fileEntryMF, mfManager, idOfCard,
                idOfMFApplication, terminal.getID(),
                slotID, this,
                CardObjectRegistryImpl.getInstance()
        );
        // The display name joins getDisplayName() and the card ID; for example, card ID 7 gives
        // "<display name>-7".
        return new CardImpl(
                getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
                getCardTypeEnum().getType(), super.getCard(),
                mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
    }

    /**
     * Builds the signature application and links its objects by numeric IDs. Both keys and both
     * certificate infos point to PIN 2000001. Each key names its certificate file (3000001 or
     * 3000002), and each file names its key (4000001 or 4000002). Both files sit under the same
     * directory, which is selected by name, and both keys use key reference "81" and PIN reference
     * 0x81.
     */
    private CardApplication createApp(final Terminal terminal, final int slotID,
                                      final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
        final long idOfApplication = 1000001L;
        final long idOfPin01 = 2000001L;
        final long idOfFile01 = 3000001L;
        final long idOfFile02 = 3000002L;
        final long idOfKey01 = 4000001L;
        final long idOfKey02 = 4000002L;
        // Two separate KeyID objects with the same value, one for each key.
        KeyID k01 = new KeyID("81");
        KeyID k02 = new KeyID("81");
        byte pinID01 = (byte) (0x81);
        FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileEntry fileEntry01 = new FileEntry(dirRef, cerRef01);
        FileReference fileRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        FileEntry fileEntry02 = new FileEntry(dirRef, fileRef02);
        // These infos carry the same card, PIN, file and key IDs as the objects below, so a key
        // can find its certificate and PIN through them.
        OCFCertificateInfo info01 = new OCFCertificateInfo(
                idOfCard, idOfPin01,
                idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info02 = new OCFCertificateInfo(
                idOfCard, idOfPin01,
                idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
        // The PIN takes fileEntry01, so it shares its file entry with the signature certificate
        // and the application itself.
        CardPin pin01 = new CardPinImpl(
                Disposeable.NO_LOCK,
                "PIN.SIG.ENC", idOfPin01,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(),
                pinID01, idOfKey01);
        CardFile file01 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerSig", idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey01);
        CardFile file02 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerDecEnc", idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry02, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(),
                idOfKey02);
        // The signature key merges five signature roles into one combined type with the BIT
        // combiner.
        CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "SignatureKey", idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                        CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.ACCREDITED_SIGNATURE_SIGNATURE.getType(),
                        CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),
                fileEntry01, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), info01,
                idOfFile01, idOfPin01, k01);
        // The second key merges the encryption, decryption and authentication roles, and uses the
        // second certificate file and info02.
        CardKey key02 = new CardKeyImpl(
                Disposeable.NO_LOCK, "EncrytpionKey/DecryptionKey", idOfKey02,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                        CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                        CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()}),
                fileEntry02, idOfCard, idOfApplication,
                terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(), info02,
                idOfFile02, idOfPin01, k02
        );
        // The manager is keyed by the application's own ID, while the application records
        // idOfMFApplication as its parent.
        CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);
        CardApplication application = new CardApplicationImpl(
                "d27600006601", idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                        CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}),
                fileEntry01, manager, idOfCard,
                idOfMFApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance()
        );
        // Objects are registered only after the application exists, because they are added through
        // its put methods.
        application.putPin(pin01);
        application.putFile(file01);
        application.putFile(file02);
        application.putKey(key01);
        application.putKey(key02);
        return application;
    }

    /**
     * Uses the same directory name, certificate files c000 and c200, key reference "81" and PIN
     * reference 0x81 as createApp. If a value changes in one place, the two descriptions of the
     * card no longer match.
     */
    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
        return new OCFCertificateInfo[]{
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
                        new FileReference(SELECT_P1_CHILD_FILE, "c000"),
                        new KeyID("81"),
                        (byte) (0x81),
                        OCFCertificateInfo.ChainEntry.USER),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
                        new FileReference(SELECT_P1_CHILD_FILE, "c200"),
                        new KeyID("81"),
                        (byte) (0x81),
                        OCFCertificateInfo.ChainEntry.USER)
        };
    }

    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info)
            throws RetryCounterExpiredException, NotYetInitializedException,
            InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // The PIN name comes from getPinNameForInfo, and the PIN reference sent to the card comes
        // from the info.
        return getRetryCount(getPinNameForInfo(_info), _channel, _info.getPinID());
    }

    /**
     * Checks the status word in a fixed order. 0x6985 throws NotYetInitializedException,
     * PASSWORD_COUNTER_EXPIRED throws RetryCounterExpiredException, NO_ERROR returns -1, and
     * 0x63Cx returns x. Any other status also returns -1, so -1 does not tell success apart from
     * an unrecognised status.
     */
    protected int getRetryCount(final String pinName, CardChannel _channel, final byte pinID)
            throws RetryCounterExpiredException, NotYetInitializedException,
            InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // RUN request Retry Counter
        final CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(pinID);
        log.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
        // A null response is reported as a ResponseCodeException rather than passed on as a null.
        final ResponseAPDU res = _channel.sendCommandAPDU(cmd);
        if (res == null)
            throw new ResponseCodeException(
                    resources.getString("no_response"));
        log.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
        //log the response of verifying the pin
        final String message = APDUCommands.getVerifyErrorMsg(res.sw());
        // The mask keeps the top twelve bits, so any of 0x63C0 to 0x63CF matches; for example,
        // 0x63C5 & 0xfff0 = 0x63C0. The message is logged only for status words outside that
        // range.
        if ((res.sw() & 0xfff0) != 0x63c0)
            log.debug("RC RESULT : " + message);
        final int errorCode = res.sw();
        // not yet initialized
        if (errorCode == 0x6985) {
            throw new NotYetInitializedException(pinName, errorCode, message);
        }
        // retry counter expired
        if (errorCode == PASSWORD_COUNTER_EXPIRED) {
            throw new RetryCounterExpiredException(pinName, errorCode, message);
        }
        // good
        if (errorCode == NO_ERROR)
            return -1;
        // if error msg 63 C0 - 63 CF return retryCount
        if ((errorCode & 0xfff0) == 0x63c0) {
            // The low nibble gives a count from 0 to 15; for example, 0x63C3 - 0x63C0 = 3 tries
            // left, while 0x63C0 gives 0 and throws below.
            final int retryCounter = errorCode - 0x63c0;
            // zero retry means counter expired
            if (retryCounter == 0)
                throw new RetryCounterExpiredException(pinName, errorCode, message);
            else{
                return retryCounter;
                }

        }
        // anything else, we have no verification error
        else
            return -1;
    }

    /**
     * Only SE_DECRYPT and SE_AUTHENTIFY produce a command, built from the info's key ID. Every
     * other type, including signing, returns null. The channel, hash algorithm and algorithm
     * parameters are not used.
     */
    @Override
    protected CommandAPDU createMSECommand(CardChannel _channel, final OCFCertificateInfo _info, int _type, final String _hashAlgorithm, final AlgorithmParameters algorithmParameters)
            throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        switch (_type) {
            case SE_DECRYPT:
            case SE_AUTHENTIFY:
                return APDUCommands.createMSEforDecryption(_info.getKeyID().getID());
        }
        return null;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        // A new raw list on each call; it holds "SHA1" unless the usage is ENC, in which case the
        // list is empty.
        final List algorithmNames = new ArrayList();
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC)
            algorithmNames.add("SHA1");
        return algorithmNames;
    }

    @Override
    public void reset() {
        // Without a card present, nothing is opened and nothing is reset.
        if (!super.isCardPresent())
            return;
        final CardChannelManager cardChannelManager = new CardChannelManager();
        try {
            // init sits inside the try, so destroy runs even when init or resetInt throws.
            final CardChannel cardChannel = cardChannelManager.init(this);
            resetInt(cardChannel);
        } finally {
            cardChannelManager.destroy();
        }
    }

    /**
     * Channel state is cleared before the master file is selected. A failed select is logged at
     * debug level and swallowed, so reset still finishes, though exceptions from resetChannelState
     * are not caught here.
     */
    private void resetInt(final CardChannel channel) {
        super.resetChannelState(channel);
        try {
            selectMasterFile(channel);
        } catch (Exception e) {
            log.debug("selecting master file failed", e);
            /* ignore */
        }
    }
}
