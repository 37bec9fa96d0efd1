/*
 * Models a Siemens v4.3 card variant as a fixed tree of card objects and supplies the hooks its
 * superclass calls. createCardInt builds a master-file application that holds one card-wide PIN
 * and four sub-applications: signature, encryption/decryption, authentication, and CA
 * certificates. Each sub-application comes from its own helper, which wires files, keys and PINs
 * together through shared numeric IDs. Card detection reads the PKCS#15 token info and returns the
 * same issuer constant that getIssuerConstant reports when a marker string is found. The remaining
 * overrides fix the hash algorithm list, read the PIN retry count with a bare VERIFY, and report
 * keys as always initialized.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.siemens;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.CardErrorUtil;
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

import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Siemens v4.3 card of the Bundesagentur für Arbeit (BA), detected through its
 * PKCS#15 token info.
 *
 */
public class Siemensv43BA extends Siemensv43 {

    /**
     * readIssuerFromATR searches the PKCS#15 token info for this substring; a match is what
     * identifies this card type.
     */
    private static final String TOKEN_INFO_CONTENT = "BA PKCS#15 User Card";

    /**
     * Only the card ID is drawn from the registry, and every other object ID is a fixed literal,
     * so all cards of this type share the same application, PIN, file and key IDs. Every object
     * also carries idOfCard, which separates them. The literals fall into bands: 1000000s for
     * applications, 2000000s for PINs, 3000000s for files and 4000000s for keys.
     */
    @Override
    protected Card createCardInt(final Terminal terminal, final int slotID) {
        final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        final long idOfMFApplication = 1000000;
        // The master file is selected by path 3f00 with SELECT_P1_MASTER_FILE, and that one
        // reference serves as both the directory and the file of its entry.
        final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
        final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
        // The card-wide PIN, with on-card ID 0x01, is passed to every helper as idOfPinCH. Its key
        // list names 4000003, which is the ID createEncDecApp gives its key.
        final long idOfPin = 2000001;
        final byte pinID = 0x01;
        CardPin pin = new CardPinImpl(
                Disposeable.NO_LOCK,
                "PIN",
                idOfPin,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID,
                this, CardObjectRegistryImpl.getInstance(),
                pinID, new long[]{4000003});
        // create applications "Signature", "Decrypt/Encrypt", "Authentication"
        // and "Daten"
        CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
        // Each helper builds its application independently from the same card, MF and PIN IDs, so
        // their order changes only the order in which they are registered.
        CardApplication applicationENC = createEncDecApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
        CardApplication applicationAUT = createAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
        CardApplication applicationData = createDataApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
        // The manager is keyed by the MF ID, and the four applications plus the card PIN are
        // registered in it before the MF application wraps it.
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationSIGN);
        mfManager.putApplication(applicationENC);
        mfManager.putApplication(applicationAUT);
        mfManager.putApplication(applicationData);
        mfManager.putPin(pin);
        // The MF application passes idOfMFApplication both as its own ID and as its parent
        // application ID.
        CardApplication mfApplication = new CardApplicationImpl(
                "MF",
                idOfMFApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                fileEntryMF,
                mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID,
                this, CardObjectRegistryImpl.getInstance());

        // The card name is the display name plus the card ID; for example, card ID 7 gives
        // "Bundesagentur für Arbeit (412, 413)-7".
        Card card = new CardImpl(
                getDisplayName()+ "-" + String.valueOf(idOfCard), //Name der Konsole aktuell mit Karten ID
                idOfCard,
                getCardTypeEnum().getType(),
                super.getCard(),
                mfApplication,
                terminal.getID(),
                slotID,
                this,
                CardObjectRegistryImpl.getInstance());
        return card;
    }

    /**
     * Builds the signature application under directory 1fff with one certificate file, one key
     * (on-card reference 02) and its own Signature PIN (on-card ID 0x81, object ID 2000002). That
     * PIN lists only key 4000001, so this key does not use the card-wide PIN passed in as
     * idOfPinCH.
     */
    private CardApplication createSignApp(final Terminal terminal, final int slotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
        final long idOfApplication = 1000001;
        final long idOfPin = 2000002;
        final long idOfFile01 = 3000001;
        final long idOfKey01 = 4000001;
        final KeyID k01 = new KeyID("02");
        final byte pinID = (byte) 0x81;

        // Every path in the helpers uses selection byte 0x08, unlike the MF reference; the entry
        // pairs directory 1fff with the certificate path 5015430443f1.
        final FileReference dirRefApp = new FileReference((byte) (0x00 | 0x08), "1fff");
        final FileReference cerRef01 = new FileReference((byte) (0x00 | 0x08), "5015430443f1");
        final FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        // The certificate info ties card, signature PIN, certificate file and key together as a
        // USER chain entry, with the last two fields left null.
        final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

        // The file records key ID 4000001, which links the certificate back to key01, while key01
        // in turn records the file ID.
        final CardFile file01 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerSig1",
                idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID,
                this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        // The PIN reuses the certificate's file entry rather than one of its own.
        final CardPin pin = new CardPinImpl(
                Disposeable.NO_LOCK,
                "Signature PIN",
                idOfPin,
                CardPin.CardPinTypeEnum.PIN.getType(),
                fileEntry01,
                idOfCard, idOfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(),
                pinID, new long[]{idOfKey01});

        // The key type is the bitwise combination of DEFAULT_SIGNATURE and SIGNATURE built by
        // BIT.combineTypes.
        final CardKey key01 = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "SignatureKey",
                idOfKey01,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                    CardKey.CardKeyTypeEnum.SIGNATURE.getType(),}),
                fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(),
                info01, idOfFile01, idOfPin, k01);

        final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // The application is named after its directory, and its parent ID is the MF application,
        // matching its registration in createCardInt.
        final CardApplication applicationApp = new CardApplicationImpl(
                "1fff",
                idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),}),
                fileEntry01,
                managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance());
        // Objects are added directly on the application here, whereas createCardInt adds its
        // applications through the manager.
        applicationApp.putFile(file01);

        applicationApp.putPin(pin);

        applicationApp.putKey(key01);
        return applicationApp;
    }

    /**
     * Builds the encryption/decryption application under 501550724B03 with one certificate and key
     * reference 03. It has no PIN object of its own, so the key and certificate info carry the
     * card-wide PIN ID idOfPinCH; this key's ID, 4000003, is the one that PIN lists.
     */
    private CardApplication createEncDecApp(final Terminal terminal, final int slotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
        final long idOfApplication = 1000002;
        final long idOfFile = 3000003;
        final long idOfKey = 4000003;
        final KeyID k = new KeyID("03");

        final FileReference dirRefApp = new FileReference((byte) (0x00 | 0x08), "501550724B03");
        final FileReference cerRef = new FileReference((byte) (0x00 | 0x08), "501543044303");
        final FileEntry fileEntry = new FileEntry(dirRefApp, cerRef);
        final OCFCertificateInfo info = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile, idOfKey, OCFCertificateInfo.ChainEntry.USER, null, null);

        final CardFile file = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerEncDec",
                idOfFile,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry, idOfCard, idOfApplication, terminal.getID(), slotID,
                this, CardObjectRegistryImpl.getInstance(), idOfKey);
        // The four type bits make this single key serve as the default and general key for both
        // decryption and encryption.
        final CardKey key = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "EncryptionKey/DecryptionKey",
                idOfKey,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),}),
                fileEntry, idOfCard, idOfApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance(),
                info, idOfFile, idOfPinCH, k);
        final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        final CardApplication applicationApp = new CardApplicationImpl(
                "501550724B03",
                idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
                    CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),}),
                fileEntry,
                managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance());

        applicationApp.putFile(file);
        applicationApp.putKey(key);
        return applicationApp;
    }

    /**
     * Builds the authentication application under 501550724B01, following the encryption helper's
     * pattern: one certificate, key reference 01, and the card-wide PIN through idOfPinCH.
     */
    private CardApplication createAutApp(final Terminal terminal, final int slotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
        final long idOfApplication = 1000003;
        final long idOfFile = 3000004;
        final long idOfKey = 4000004;
        final KeyID k = new KeyID("01");

        final FileReference dirRefApp = new FileReference((byte) (0x00 | 0x08), "501550724B01");
        final FileReference cerRef = new FileReference((byte) (0x00 | 0x08), "501543044301");
        final FileEntry fileEntry = new FileEntry(dirRefApp, cerRef);
        final OCFCertificateInfo info = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile, idOfKey, OCFCertificateInfo.ChainEntry.USER, null, null);

        final CardFile file = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerAut",
                idOfFile,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry, idOfCard, idOfApplication, terminal.getID(), slotID,
                this, CardObjectRegistryImpl.getInstance(), idOfKey);
        // The type combines the default authentication, authentication and
        // authentication-by-decryption bits.
        final CardKey key = new CardKeyImpl(
                Disposeable.NO_LOCK,
                "AuthenticationKey",
                idOfKey,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                    CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                    CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DECRYPTION.getType(),}),
                fileEntry,
                idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
                info, idOfFile, idOfPinCH, k);
        final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        final CardApplication applicationApp = new CardApplicationImpl(
                "501550724B01",
                idOfApplication,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{
                    CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),}),
                fileEntry, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance());
        applicationApp.putFile(file);
        applicationApp.putKey(key);
        return applicationApp;
    }

    /**
     * Builds a data application holding two CA certificate files with no key or PIN. Their
     * certificate infos carry -1 for the PIN and key IDs, and the files carry -1L as key ID.
     */
    private CardApplication createDataApp(final Terminal terminal, final int slotID, final long idOfCard, final long idOfMFApplication, final long idOfPinCH) {
        final long idOfApplication = 1000004;
        final long idOfFile01 = 3000005;
        final long idOfFile02 = 3000006;

        final FileReference cerRef01 = new FileReference((byte) (0x00 | 0x08), "501543057401");
        // Each CA file's entry uses its certificate path as both directory and file.
        final FileEntry fileEntry01 = new FileEntry(cerRef01, cerRef01);

        final FileReference cerRef02 = new FileReference((byte) (0x00 | 0x08), "501543057402");
        final FileEntry fileEntry02 = new FileEntry(cerRef02, cerRef02);

        final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, -1, idOfFile01, -1, OCFCertificateInfo.ChainEntry.CA, null, null);
        final OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, -1, idOfFile02, -1, OCFCertificateInfo.ChainEntry.CA, null, null);

        // Unlike the other helpers, these files receive their certificate info directly, since no
        // key object exists to hold it.
        final CardFile file01 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerCA1",
                idOfFile01,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID,
                this, CardObjectRegistryImpl.getInstance(), -1L, info01);

        final CardFile file02 = new CardFileImpl(
                Disposeable.NO_LOCK,
                "cerCA2",
                idOfFile02,
                CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
                fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID,
                this, CardObjectRegistryImpl.getInstance(), -1L, info02);
        final CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // The application uses the first CA file's entry as its own entry, and its type is
        // UNKNOWN.
        final CardApplication applicationApp = new CardApplicationImpl(
                "50154305",
                idOfApplication,
                CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
                fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this,
                CardObjectRegistryImpl.getInstance());

        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        return applicationApp;
    }

    /**
     * Returns six static certificate descriptors built from paths, key references and on-card PIN
     * IDs rather than object IDs. The first two sit under 1fff with PIN 0x81, the next two under
     * 501550724B0x directories with PIN 0x01, and the last two are CA certificates with no key
     * reference and PIN byte 0x00.
     */
    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
        return new OCFCertificateInfo[]{
            new OCFCertificateInfo(new FileReference((byte) (0x00 | 0x08), "1fff"), new FileReference((byte) (0x00 | 0x08), "501543044303"), new KeyID("02"), (byte) 0x81, OCFCertificateInfo.ChainEntry.USER), //
            new OCFCertificateInfo(new FileReference((byte) (0x00 | 0x08), "1fff"), new FileReference((byte) (0x00 | 0x08), "5015430443f1"), new KeyID("01"), (byte) 0x81, OCFCertificateInfo.ChainEntry.USER), //
            new OCFCertificateInfo(new FileReference((byte) (0x00 | 0x08), "501550724B02"), new FileReference((byte) (0x00 | 0x08), "501543044302"), new KeyID("02"), (byte) 0x01, OCFCertificateInfo.ChainEntry.USER), //
            new OCFCertificateInfo(new FileReference((byte) (0x00 | 0x08), "501550724B01"), new FileReference((byte) (0x00 | 0x08), "501543044301"), new KeyID("01"), (byte) 0x01, OCFCertificateInfo.ChainEntry.USER), //
            new OCFCertificateInfo(new FileReference((byte) (0x00 | 0x08), "501543057401"), new FileReference((byte) (0x00 | 0x08), "501543057401"), null, (byte) 0x00, OCFCertificateInfo.ChainEntry.CA), //
            new OCFCertificateInfo(new FileReference((byte) (0x00 | 0x08), "501543057402"), new FileReference((byte) (0x00 | 0x08), "501543057402"), null, (byte) 0x00, OCFCertificateInfo.ChainEntry.CA), //
        };
    }

    /**
     * This and the next hook both return true, so signing a hash and authentication are handled
     * the same way with respect to the ASN.1 header.
     */
    @Override
    protected boolean usesASN1HeaderWithSignHash() {
        return true;
    }

    @Override
    protected boolean usesASN1HeaderWithAuthentify() {
        return true;
    }

    /**
     * getHistoricals returns this array itself, not a copy.
     */
    private static byte[] HISTORICALS = new byte[]{(byte) 0xc8, (byte) 0x08};

    /**
     * getIssuerConstant returns this value, and so does readIssuerFromATR on a token-info match,
     * so both detection paths yield the same string.
     */
    static final String ISSUER_CONSTANT = "BA";

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.BA;
    }

    @Override
    protected String getIssuerConstant() {
        return ISSUER_CONSTANT;
    }

    /**
     * This card supports neither multi-signature nor staple signing; getStapleSignCounter
     * accordingly returns -1.
     */
    @Override
    public boolean isMultiSign() {
        return false;
    }

    @Override
    public boolean isStapleSign() {
        return false;
    }

    @Override
    public Integer getStapleSignCounter() {
        return -1;
    }

    @Override
    protected boolean isIssuerReadRequired() {
        // Always attempt to read the Issuer, so we can detect a BA card
        return true;
    }

    /**
     * @param _info
     * @return List of supported Strings for Algorithm
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(final OCFCertificateInfo _info) {
        // _info must not be null, because getUsage is called unconditionally. For ENC usage the
        // list stays empty; otherwise it holds six names in a fixed order with SHA256 last.
        List<String> c = new ArrayList<String>();
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            c.add("SHA1");
            c.add("RIPEMD160");
            c.add("SHA224");
            c.add("SHA384");
            c.add("SHA512");
            c.add("SHA256");
        }
        return c;
    }

    /**
     * Despite its name, this method reads the PKCS#15 token info over the channel. It returns
     * ISSUER_CONSTANT only when that content is non-null and contains TOKEN_INFO_CONTENT. On no
     * match, on null content, or on any Throwable it returns null, so detection failures never
     * propagate.
     */
    @Override protected String readIssuerFromATR(final CardChannel _channel) {
        try {
            final String tokenInfoContent = readPKCS15TokenInfoFromCard(_channel);
            if(tokenInfoContent != null && tokenInfoContent.contains(TOKEN_INFO_CONTENT))
                return ISSUER_CONSTANT;
            return null;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * createCardInt also uses this name as the prefix of each card's name.
     */
    @Override
    public String getDisplayName() {
        return "Bundesagentur für Arbeit (412, 413)";
    }

    /**
    * Get the PIN's Retry Count.
    *
    * @param _channel the card channel
    * @param _info    the certificate info holding the PIN ID
    * @return the remaining retries, or -1 if they could not be determined
    */
   @Override
   protected int getRetryCount(final CardChannel _channel, final OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {
      // The result stays -1 unless CardErrorUtil.getRetries completes.
      int result = -1;
      // No Need to read / write any data. So no ApplicationShare

      try {
         // Verify PIN
         final CommandAPDU c = new CommandAPDU(HexUtil.parse("002000" + HexUtil.hexify(_info.getPinID())));
         // The command header is class 00, instruction 20, P1 00 and P2 the PIN ID, with no PIN
         // data. Only the status word is examined.
         final ResponseAPDU r = _channel.sendCommandAPDU(c);

         // PIN nicht geladen
         if (r.sw() == 0x6985) {
             // This status word is mapped to NotYetInitializedException, named after the PIN that
             // belongs to _info.
             throw new NotYetInitializedException(getPinNameForInfo(_info), r.sw(), "pin not initialized");
         }

         // CardErrorUtil.getRetries turns the status word into the remaining count.
         result = CardErrorUtil.getRetries(r.sw());

      } catch (NotYetInitializedException _ex) {
          throw _ex;
      } catch (CardTerminalException | InvalidCardChannelException _ex) {
          throw _ex;
      } catch (Throwable _ex) {
          // any other failure leaves the retry count unknown (-1)
      }
      return result;
   }

    /**
     * Returns true without contacting the card, so every key of this card type counts as
     * initialized.
     */
    @Override
    protected synchronized boolean isKeyInitialized(final CardChannel _channel, final OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {

        return true;
    }



}
