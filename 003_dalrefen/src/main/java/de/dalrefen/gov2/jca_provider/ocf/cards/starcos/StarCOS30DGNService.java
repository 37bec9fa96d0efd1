/*
 * Models a StarCOS 3.0 DGN card for the OpenCard-based provider and adjusts how signing and
 * decryption commands are built for it. createESignApp builds the signature application as a graph
 * of PIN, certificate-file and key objects that point at each other through fixed long IDs, then
 * attaches them all to one CardApplication. authentify and createMSECommand build the APDUs used
 * when a key from that model is used: the MSE command for decryption and an INS 0x88 command that
 * signs a DigestInfo-wrapped hash. getAvailableHashAlgorithmNames limits the digests offered per
 * certificate usage. Card type, issuer constant and display name are supplied here, while issuer
 * reading from the ATR is inherited from StarCOS30SignTrust.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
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
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class StarCOS30DGNService extends StarCOS30SignTrust {

    private static final Log LOG = LogFactory.getLog(StarCOS30DGNService.class);

    /**
     * Space-separated hex bytes returned by getIssuerConstant; each StarCOS30SignTrust subclass
     * declares its own value of this form under the same name.
     */
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 92 76 00 35 31 10";

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.DGN;
    }

    @Override
    protected String getIssuerConstant() {
        return EF_GDO_ISSUER_CONSTANT;
    }

    @Override
    public String getDisplayName() {
        return "StarCOS 3.0 (33g) - DGNService";
    }

    /**
     * Builds the application model from hard-coded IDs: each OCFCertificateInfo, PIN, file and key
     * names its partners by these IDs, so an ID changed in one place must be changed wherever it
     * is passed. idOfCard, idOfMFApplication and idOfPinCH come from the caller; the PIN behind
     * idOfPinCH is not created here, yet keys 03 and 04 are bound to it.
     */
    @Override
    protected CardApplication createESignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {

        // The application ID is also passed to every child object and to its CardObjectManager,
        // tying them to this application.
        long idOfApplication = 1000001L;
        long idOfPin01 = 2000002L;

        // File IDs 3000001 to 3000012 line up, in order, with the child files c000, c001, c200,
        // c500, c008, c009, c00e, c208, c20e, c508, c50e and c100 selected below.
        long idOfFile01 = 3000001L;
        long idOfFile02 = 3000002L;
        long idOfFile03 = 3000003L;
        long idOfFile04 = 3000004L;
        long idOfFile05 = 3000005L;
        long idOfFile06 = 3000006L;
        long idOfFile07 = 3000007L;
        long idOfFile08 = 3000008L;
        long idOfFile09 = 3000009L;
        long idOfFile10 = 3000010L;
        long idOfFile11 = 3000011L;
        long idOfFile12 = 3000012L;

        long idOfKey01 = 4000001L;
        long idOfKey02 = 4000002L;
        long idOfKey03 = 4000003L;
        long idOfKey04 = 4000004L;

        // c000: K-SIG
        // idOfPin01 = 2000002 (pin id = 0x81)
        // idOfKey01 = 4000001 (key id = 0x84)
        // idOfFile01 = 3000001 (c000)
        // sigAttrCer => 3000012 (c100)
        KeyID keyId01 = new KeyID("84");
        // c001: K-AUT
        // idOfPin01 = 2000002 (pin id = 0x81)
        // idOfKey02 = 4000002 (key id = 04 00)
        // idOfFile02 = 3000002 (c001)
        KeyID keyId02 = new KeyID("0400");
        // c200: K-ENC
        // idOfPinCH
        // idOfKey03 = 4000003 (key id = 83)
        // idOfFile03 = 3000003 (c200)
        KeyID keyId03 = new KeyID("83");
        // c500: authentication key
        // idOfPinCH
        // idOfKey04 = 4000004 (key id = 82)
        // idOfFile04 = 3000004 (c500)
        KeyID keyId04 = new KeyID("82");

        // On-card reference of the signature PIN; pin01 carries it together with the IDs of the
        // two keys it unlocks.
        byte pinID01 = (byte) 0x81;

        // Every FileEntry pairs this name-based selection of the application AID with a child-file
        // selection, so reaching a certificate takes two selects: the application first, then the
        // file.
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e");

        FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
        FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c001");
        FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
        FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
        FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        FileEntry fileEntry04 = new FileEntry(dirRefApp, cerRef04);
        FileReference cerRef05 = new FileReference(SELECT_P1_CHILD_FILE, "c008");
        FileEntry fileEntry05 = new FileEntry(dirRefApp, cerRef05);
        FileReference cerRef06 = new FileReference(SELECT_P1_CHILD_FILE, "c009");
        FileEntry fileEntry06 = new FileEntry(dirRefApp, cerRef06);
        FileReference cerRef07 = new FileReference(SELECT_P1_CHILD_FILE, "c00e");
        FileEntry fileEntry07 = new FileEntry(dirRefApp, cerRef07);
        FileReference cerRef08 = new FileReference(SELECT_P1_CHILD_FILE, "c208");
        FileEntry fileEntry08 = new FileEntry(dirRefApp, cerRef08);
        FileReference cerRef09 = new FileReference(SELECT_P1_CHILD_FILE, "c20e");
        FileEntry fileEntry09 = new FileEntry(dirRefApp, cerRef09);
        FileReference cerRef10 = new FileReference(SELECT_P1_CHILD_FILE, "c508");
        FileEntry fileEntry10 = new FileEntry(dirRefApp, cerRef10);
        FileReference cerRef11 = new FileReference(SELECT_P1_CHILD_FILE, "c50e");
        FileEntry fileEntry11 = new FileEntry(dirRefApp, cerRef11);
        FileReference cerRef12 = new FileReference(SELECT_P1_CHILD_FILE, "c100");
        FileEntry fileEntry12 = new FileEntry(dirRefApp, cerRef12);

        // Only info01 gets a final array, naming file12 (c100, sigAttrCer), so the signature
        // certificate is linked to that extra file; the other entries pass null there.
        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, new long[] {idOfFile12});
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile03, idOfKey03, OCFCertificateInfo.ChainEntry.USER, null, null);
        OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04, idOfKey04, OCFCertificateInfo.ChainEntry.USER, null, null);
        // CA and ROOT entries have no PIN and no key, marked by -1L in both places; they describe
        // chain certificates held in files 05 to 11.
        OCFCertificateInfo info05 = new OCFCertificateInfo(idOfCard, -1L, idOfFile05, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info06 = new OCFCertificateInfo(idOfCard, -1L, idOfFile06, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info07 = new OCFCertificateInfo(idOfCard, -1L, idOfFile07, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        OCFCertificateInfo info08 = new OCFCertificateInfo(idOfCard, -1L, idOfFile08, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info09 = new OCFCertificateInfo(idOfCard, -1L, idOfFile09, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);
        OCFCertificateInfo info10 = new OCFCertificateInfo(idOfCard, -1L, idOfFile10, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info11 = new OCFCertificateInfo(idOfCard, -1L, idOfFile11, -1L, OCFCertificateInfo.ChainEntry.ROOT, null, null);

        // pin01 is located through fileEntry01 and lists key01 and key02 as the keys it protects,
        // which matches the comments above that tie both keys to PIN 0x81.
        CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "PIN.SIG", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, new long[]{idOfKey01, idOfKey02});

        // Files 01 to 03 and 12 link their key by ID and carry no OCFCertificateInfo of their own;
        // files 04 to 11 pass -1L for the key and take their info object instead.
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey03);
        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerX", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info04);

        CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA05", idOfFile05, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info05);
        CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA06", idOfFile06, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry06, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info06);
        CardFile file07 = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOT07", idOfFile07, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry07, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info07);
        CardFile file08 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA08", idOfFile08, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry08, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info08);
        CardFile file09 = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOT09", idOfFile09, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry09, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info09);
        CardFile file10 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA10", idOfFile10, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry10, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info10);
        CardFile file11 = new CardFileImpl(Disposeable.NO_LOCK, "cerCAROOT11", idOfFile11, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry11, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info11);
        // sigAttrCer points at key01 as well, so key01 has two files: its certificate c000 and the
        // extra file c100.
        CardFile file12 = new CardFileImpl(Disposeable.NO_LOCK, "sigAttrCer", idOfFile12, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry12, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        // key01 uses the array form of the constructor: certificate files {file01}, extra files
        // {file12}, PINs {pin01}. Its type combines DEFAULT_SIGNATURE and SIGNATURE through
        // BIT.combineTypes, so it is offered as the default signing key.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, new long[]{idOfFile01}, new long[]{idOfFile12}, new long[]{idOfPin01}, keyId01);

        // key02 uses the single-ID constructor and only the SIGNATURE type. Its KeyID "0400" is
        // two bytes long, so authentify rejects it before sending anything.
        CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey2", idOfKey02, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPin01, keyId02);

        // key03 combines four types so it serves as default and general key for both encryption
        // and decryption; it is bound to the caller's idOfPinCH, not to pin01.
        CardKey key03 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey03, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType()}), fileEntry03, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info03, idOfFile03, idOfPinCH, keyId03);

        CardKey key04 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey04, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()}), fileEntry04, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info04, idOfFile04, idOfPinCH, keyId04);

        // Manager for the objects of this application, keyed by idOfApplication.
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // A000000167455349474E
        CardApplication applicationApp = new CardApplicationImpl("a000000167455349474e", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(), CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(), CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}), fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // Objects built above become part of the returned application only through these put
        // calls; an object left out would not be found through the application.
        applicationApp.putPin(pin01);

        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);
        applicationApp.putFile(file05);
        applicationApp.putFile(file06);
        applicationApp.putFile(file07);
        applicationApp.putFile(file08);
        applicationApp.putFile(file09);
        applicationApp.putFile(file10);
        applicationApp.putFile(file11);
        applicationApp.putFile(file12);

        applicationApp.putKey(key01);
        applicationApp.putKey(key02);
        applicationApp.putKey(key03);
        applicationApp.putKey(key04);

        return applicationApp;
    }

    /**
     * Signs a hash on the card with one APDU and returns its status word and response data. The
     * key ID must be exactly one byte because it is sent as P2, and the hash must not be null;
     * both are checked before any APDU is built.
     */
    @Override
    protected GovCS.ResultObject authentify(CardChannel _channel, OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        // A KeyID such as "84" passes; "0400" has length 2 and is rejected with status 0x6A86
        // without contacting the card.
        if (_info.getKeyID().getID().length != 1) {
            throw new ResponseCodeException(0x6A86, "no key usable, ID of key too long for required command, configuration error");
        }
        if (_hashValue == null) {
            throw new ResponseCodeException("no hash value given for internal authenticate");
        }
        try {
            // Replaces the raw hash with its DigestInfo encoding, which adds the algorithm
            // identifier. If the algorithm name is unknown or encoding fails, the exception is
            // only logged and the unwrapped hash is sent as given.
            _hashValue = (new DigestInfo(HashAlgorithm.Algorithm.getAlgorithmByName(_hashAlgorithm), _hashValue)).getEncoded();
            LOG.debug("pkcs#1=" + HexString.hexify(_hashValue));
        } catch (Exception ex) {
            LOG.error("", ex);
        }

        CommandAPDU cmd = null;
        ResponseAPDU res = null;

        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();

            // TODO: use appropiate method to create data

            // Library logic:
            // Class = 0x00
            // INS = 0x88
            // P1 = 0x00
            // P2 = Key-ID
            // Lc = _hashValue.length (This expects byte[] of PKCS#1 padded data)
            // Data = _hashValue (This expects byte[] of PKCS#1 padded data)
            // Le = 0x00

            data.write(0x00);
            // Header bytes are CLA 00, INS 88, P1 00, then P2 set to the one-byte key ID checked
            // above.
            data.write(0x88);
            data.write(0x00);
            data.write(_info.getKeyID().getID());
            // Lc is one byte: write(int) keeps only the low eight bits, so the encoded hash must
            // be at most 255 bytes. For example, a 35-byte DigestInfo gives Lc 0x23 and a 41-byte
            // APDU (5 header bytes, 35 data bytes, Le).
            data.write(_hashValue.length);
            data.write(_hashValue);
            // Le 00 asks the card for the whole signature in the response.
            data.write(0x00);

            data.flush();
            data.close();

            cmd = new CommandAPDU(data.toByteArray());

        } catch (java.io.IOException e) {
        }

        // The channel must already be usable; InvalidCardChannelException and
        // CardTerminalException from sending go straight to the caller.
        res = _channel.sendCommandAPDU(cmd);

        if (res == null) {
            // The message is looked up by key in the inherited resources bundle.
            throw new ResponseCodeException(resources.getString("no_response"));
        }

        // Status words are not checked here, so an error status comes back in the result code for
        // the caller to judge.
        GovCS.ResultObject ro = new GovCS.ResultObject();
        ro.setResultCode(res.sw());
        ro.setResultData(res.data());

        return ro;
    }

    /**
     * Only SE_DECRYPT is handled here; every other type, and SE_DECRYPT when building its data
     * fails, gets the inherited command.
     */
    @Override
    protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
        switch (_type) {
            case SE_DECRYPT:
                try {
                    // The data is a single key-reference object: tag 0x84, the key ID length, then
                    // the ID. For key03, "83" gives 84 01 83.
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    data.write(0x84);
                    data.write(_info.getKeyID().getID().length);
                    data.write(_info.getKeyID().getID());
                    return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data.toByteArray());
                } catch (IOException ex) {
                }
                // Reached only when writing the data threw; leaving the switch falls back to the
                // inherited command.
                break;
        }
        return super.createMSECommand(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
    }

    /**
     * Builds a new list on each call from the certificate's usage. ENC gets an empty list; AEN,
     * ASC and AUT get SHA1 and RIPEMD160 plus SHA224, SHA384, SHA512 and SHA256; any other usage
     * gets only SHA1 and RIPEMD160.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        List<String> algorithmNames = new ArrayList<String>();

        // Usages are compared by identity, which works because they are enum constants.
        if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
            algorithmNames.add("SHA1");
            algorithmNames.add("RIPEMD160");
        }

        if (_info.getUsage() == OCFCertificateInfo.Usage.AEN || _info.getUsage() == OCFCertificateInfo.Usage.ASC || _info.getUsage() == OCFCertificateInfo.Usage.AUT) {
            algorithmNames.add("SHA224");
            algorithmNames.add("SHA384");
            algorithmNames.add("SHA512");
            algorithmNames.add("SHA256");
        }

        return algorithmNames;
    }

}
