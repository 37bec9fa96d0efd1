/*
 * Describes one Siemens-based multi-signature smart card to the provider: how it is recognised,
 * which objects it holds and how it signs and decrypts. Recognition adds the token-info marker
 * "multicard" to the issuer string the parent reads. analizeCardTerminal walks the DIR file to the
 * PKCS#15 application and reads a label from EF 5032, which sets asn1HeaderWithSignHash. That flag
 * is the only mutable state: usesASN1HeaderWithSignHash and getAvailableHashAlgorithmNames read
 * it, so they report the fallback (no header, SHA1 only) until the analysis has run. createCardInt
 * builds a fixed tree of applications, PINs, keys and certificate files whose numeric IDs refer to
 * one another, and createCertificateInfos lists the same paths and key references.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.siemens;

import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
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

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Definition of a D-Trust 2-k Multi-Sign Card
 * 
 * 
 */
public class DTrust2kMS extends Siemensv43
{
    private static final Log LOG = LogFactory.getLog(DTrust2kMS.class);

    /**
     * Historical bytes that getHistoricals hands out; the same array object is returned on every
     * call.
     */
    private static byte   HISTORICALS[]                             = new byte[] { (byte) 0xC8, 0x08 };

    /**
     * Hex text that getIssuerConstant prefixes to the token-info marker to form the expected
     * issuer string.
     */
    final static String EF_GDO_ISSUER_CONSTANT                         = "5a 0d d2 76 00 03 21";
    /**
     * Marker searched for in the PKCS#15 token info; when found, readIssuerFromATR appends it to
     * the issuer, and getIssuerConstant ends with it.
     */
    private static final String TOKEN_INFO_CONTENT                       = "multicard";
    /**
     * Set only by analizeCardTerminal from the EF 5032 label and false until then; it decides both
     * usesASN1HeaderWithSignHash and how many hash algorithms are offered.
     */
    private boolean asn1HeaderWithSignHash = false;

    protected String getIssuerConstant()
    {
        // Built by plain concatenation, so the result is the hex text directly followed by
        // "multicard", with no separator.
        return EF_GDO_ISSUER_CONSTANT+TOKEN_INFO_CONTENT;
    }

    protected byte[] getHistoricals()
    {
        return HISTORICALS;
    }

    public String getDisplayName()
    {
        return "D-Trust-2k (25e) - MultiSign";
    }

    protected boolean isIssuerReadRequired()
    {
        // Always true, so the issuer is read from the card and the token-info check in
        // readIssuerFromATR takes part in recognising this card.
        return true;
    }

    protected String readIssuerFromATR(CardChannel _channel)
    {
        // Both reads go through the parent on the same channel: first the issuer from the ATR,
        // then the token info text.
        String issuer = super.readIssuerFromATR(_channel);
        String pkcs15TokenInfo = super.readPKCS15TokenInfoFromCard(_channel);
        // The marker is added only when the token info text is present and contains "multicard";
        // otherwise the parent's issuer, possibly null, is returned unchanged.
        if (pkcs15TokenInfo!=null && pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT)>=0 && pkcs15TokenInfo != null && pkcs15TokenInfo.indexOf(TOKEN_INFO_CONTENT) >= 0)
        {
            // A null issuer from the ATR is replaced by the bare marker, so a matching token info
            // still yields a non-null issuer.
            if (issuer==null)
            {
                issuer = TOKEN_INFO_CONTENT;
            }
            else
            {
                issuer += TOKEN_INFO_CONTENT;
            }
        }
        return issuer;
    }

    public void analizeCardTerminal(CardTerminal _ct, boolean _keyboardAllowed) throws CardTerminalException
    {
        // The parent's analysis runs first, and a private channel is then opened through
        // CardChannelManager for the extra reads below.
        super.analizeCardTerminal(_ct, _keyboardAllowed);
        CommandAPDU cmd = null;
        ResponseAPDU res = null;
        CardChannelManager cardChannelManager = new CardChannelManager();
        try
        {
            // Responses to the commands below are only logged, and status words are never checked;
            // a failed select shows up later as short or unexpected data, or as an exception
            // caught at the end.
            CardChannel cc = cardChannelManager.init(this);
            // select MF
            cmd = new CommandAPDU(HexString.parseHexString("00 a4 00 0c 02 3f 00"));
            LOG.debug("CMD : "+HexString.hexify(cmd.getBuffer()));
            res = cc.sendCommandAPDU(cmd);
            LOG.debug("RES : "+HexString.hexify(res.getBuffer()));
            // select DIR
            cmd = new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 2f 00"));
            LOG.debug("CMD : "+HexString.hexify(cmd.getBuffer()));
            res = cc.sendCommandAPDU(cmd);
            LOG.debug("RES : "+HexString.hexify(res.getBuffer()));
            // read DIR
            cmd = new CommandAPDU(HexString.parseHexString("00 b0 00 00 00"));
            LOG.debug("CMD : "+HexString.hexify(cmd.getBuffer()));
            res = cc.sendCommandAPDU(cmd);
            LOG.debug("RES : "+HexString.hexify(res.getBuffer()));
            // Walks the DIR records as TLVs with one-byte tags and lengths. Each record must start
            // with tag 61, and the scan stops at the first byte that is not 61. Inside a record,
            // tag 4F holds the AID. For example 61 0a 4f 08 followed by eight bytes gives len 10,
            // end 12, copies the eight AID bytes and then jumps to offset 12.
            byte buf[] = res.data();
            int i=0;
            byte[] aid = null;
            byte tag, len;
            int end;
            while(i<buf.length)
            {
                tag = buf[i++];
                if (tag!=(byte)0x61) break;
                len = buf[i++];
                end = i+len;
                while(i<end)
                {
                    tag = buf[i++];
                    len = buf[i++];
                    if (tag==(byte)0x4f)
                    {
                        aid = new byte[len];
                        System.arraycopy(buf, i, aid, 0, len);
                        // Leaves the inner loop at the first AID; the outer loop then jumps to the
                        // record end regardless of where the inner loop stopped.
                        break;
                    }
                    else i+=len;
                }
                i = end;
                // Only an AID equal to PKCS15AID ends the search. A different AID is cleared so
                // the next record is tried, and if none matches, aid stays null and the PKCS#15
                // reads are skipped, leaving the flag false.
                if (aid!=null && Arrays.equals(aid, PKCS15AID))
                {
                    break;
                }
                else
                {
                    aid = null;
                }
            }
            if (aid!=null)
            {
                // select pkcs15 app
                cmd = new CommandAPDU(HexString.parseHexString("00 a4 04 0c 0c a0 00 00 00 63 50 4b 43 53 2d 31 35"));
                LOG.debug("CMD : "+HexString.hexify(cmd.getBuffer()));
                res = cc.sendCommandAPDU(cmd);
                LOG.debug("RES : "+HexString.hexify(res.getBuffer()));
                // select EF 5032
                cmd = new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 50 32"));
                LOG.debug("CMD : "+HexString.hexify(cmd.getBuffer()));
                res = cc.sendCommandAPDU(cmd);
                LOG.debug("RES : "+HexString.hexify(res.getBuffer()));
                // read header to get the content length
                cmd = new CommandAPDU(HexString.parseHexString("00 b0 00 00 03"));
                LOG.debug("CMD : "+HexString.hexify(cmd.getBuffer()));
                res = cc.sendCommandAPDU(cmd);
                LOG.debug("RES : "+HexString.hexify(res.getBuffer()));
                // The 3-byte header gives the content length, and the read starts just past the tag
                // and the length. For example, a header of 30 1a .. gives "00 b0 00 02 1a", and
                // 30 81 a0 gives "00 b0 00 03 a0".
                byte hdr[] = res.data();
                String p2 = "02 ";
                int outerLen = hdr[1] & 0xff;
                // Only the 81 long form is handled: the length then sits in the third header byte
                // and the read offset moves one byte further; any other second byte is taken
                // directly as the length.
                if (outerLen == 0x81)
                {
                    p2 = "03 ";
                    outerLen = hdr[2] & 0xff;
                }
                // The length goes into the Le byte as two hex digits, so it covers one short read
                // of at most 255 bytes.
                cmd = new CommandAPDU(HexString.parseHexString("00 b0 00 "+p2+String.format("%02x", outerLen)));
                LOG.debug("CMD : "+HexString.hexify(cmd.getBuffer()));
                res = cc.sendCommandAPDU(cmd);
                LOG.debug("RES : "+HexString.hexify(res.getBuffer()));
                // The data starts at the first inner element because the offset skipped the outer
                // tag and length. Each skip below steps over one tag byte, reads one length byte
                // and jumps over that many bytes. With elements of 1, 8 and 4 content bytes, i
                // ends at 3+10+6 = 19, the label tag sits at 19, its length at 20, and the text
                // starts at 21.
                buf = res.data();
                i=0;
                // skip the first three elements
                i++;
                len = buf[i++];
                i+=len;
                i++;
                len = buf[i++];
                i+=len;
                i++;
                len = buf[i++];
                i+=len;
                // TAG label
                i++;
                len = buf[i++];
                // convert bytes to text
                // force UTF-8
                ByteBuffer bb = ByteBuffer.wrap(buf , i, len);
                // Decodes exactly len bytes from offset i as UTF-8, independent of the platform's
                // default charset.
                CharBuffer cb = Charset.forName("UTF-8").decode(bb);
                String label = cb.toString();
                LOG.debug("Label : "+label);
                // A label ending in "cc" turns the flag off, so only SHA1 is offered and
                // usesASN1HeaderWithSignHash reports false; any other label turns it on.
                asn1HeaderWithSignHash = (!label.endsWith("cc"));
                LOG.debug("asn1HeaderWithSignHash : "+asn1HeaderWithSignHash);
            }
        }
        catch(Throwable t)
        {
            // Every failure, including index errors from a short response, is logged and
            // swallowed, so analysis never fails because of these extra reads and the flag keeps
            // its last value.
            LOG.error("", t);
        }
        finally
        {
            // Runs on success and failure alike, so the channel opened above is always released.
            cardChannelManager.destroy();
        }
    }

    /**
     * Builds the object tree for one inserted card. An MF application (ID 1000000) owns the
     * signature, encryption/decryption/authentication and data applications plus one PIN. The IDs
     * are fixed literals that must stay consistent across methods: PIN 2000001 lists key 4000003,
     * which createEncDecAutApp creates and links back to this PIN through idOfPinCH. Only the card
     * ID comes from the registry, so each card gets a fresh one.
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID)
    {
        long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
        long idOfMFApplication = 1000000L;
        //Master File 3f00
        FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE,"3f00");
        // The MF entry uses the 3F00 reference both as directory and as file, and the MF
        // application and this PIN share it.
        FileEntry fileEntryMF = new FileEntry(dirRefMF , dirRefMF);
        long idOfPin = 2000001L;
        byte pinID = 1;
        // PIN reference 1 on the card; the same value 0x01 appears for the encryption key in
        // createCertificateInfos.
        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschlüsselungs-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{4000003L});
        CardApplication applicationSIGN = createSignApp(terminal, slotID ,idOfCard, idOfMFApplication, idOfPin);
        CardApplication applicationEncDecAut = createEncDecAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
        CardApplication applicationData = createDataApp(terminal, slotID, idOfCard, idOfMFApplication,idOfPin);
        CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        mfManager.putApplication(applicationSIGN);
        mfManager.putApplication(applicationEncDecAut);
        mfManager.putApplication(applicationData);
        mfManager.putPin(pin);

        CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        // The card name joins the display name and the card ID, e.g. ID 5 gives "D-Trust-2k (25e)
        // - MultiSign-5".
        Card card = new CardImpl(getDisplayName()+"-"+String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.DTRUST_24_2CC_MULTISIGN.getType(), super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        
        return card;
    }

    /**
     * Builds the signature application: one certificate file, its own PIN and one key, all under
     * the absolute path 1FFF. The key's certificate info, file and PIN all point at key 4000001
     * and PIN 2000002, so these IDs must change together.
     */
    private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH)
    { 
        long idOfApplication = 1000001L;
        long idOfPin = 2000002L;
        long idOfFile01 = 3000001L;
        long idOfKey01 = 4000001L;
        
        KeyID k01 = new KeyID("02");
        // Card-side reference of the signature PIN; createCertificateInfos repeats 0x81 for the
        // first entry.
        byte pinID = (byte)0x81;
        
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"1fff");
        FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"5015430443f1");
        FileEntry fileEntry01 = new FileEntry(dirRefApp , cerRef01);

        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
        
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{idOfKey01});

        // The key is typed both as the default signature key and as a signature key, combined as
        // bit flags, and is addressed on the card as key ID 02.
        CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType() , CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01,idOfPin, k01); 

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        CardApplication applicationApp = new CardApplicationImpl("1fff", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
        
        applicationApp.putFile(file01);
        applicationApp.putPin(pin);
        applicationApp.putKey(key01);

        return applicationApp;
    }
    
    /**
     * Builds the application for encryption, decryption and authentication, holding one
     * certificate file and one key. It has no PIN of its own: the key and its certificate info use
     * idOfPinCH, the MF PIN passed in by createCardInt.
     */
    private CardApplication createEncDecAutApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH)
    {    
        long idOfApplication = 1000002L;
        long idOfFile = 3000002L;
        long idOfKey = 4000003L;
        
        KeyID k = new KeyID("01"); 
        
        FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"501550724B01");
        FileReference cerRef = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"501543044301");
        FileEntry fileEntry = new FileEntry(dirRefApp , cerRef);

        OCFCertificateInfo info = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile, idOfKey, OCFCertificateInfo.ChainEntry.USER, null, null);
        
        CardFile file = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDecAut", idOfFile, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey);

        // One key carries all seven usages, as default and as plain type, so any lookup by one of
        // these types resolves to this key with card key ID 01.
        CardKey key = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey/AuthenticationKey", idOfKey, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType() , CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType() , CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType() , CardKey.CardKeyTypeEnum.DECRYPTION.getType() , CardKey.CardKeyTypeEnum.ENCRYPTION.getType() , CardKey.CardKeyTypeEnum.AUTHENTICATION.getType() , CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DECRYPTION.getType()}), fileEntry, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info, idOfFile,idOfPinCH, k); 

        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        CardApplication applicationApp = new CardApplicationImpl("501550724B01", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(), CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType() , CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}),fileEntry, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        applicationApp.putFile(file);
        applicationApp.putKey(key);
    
        return  applicationApp;
    }

    /**
     * Builds the data application that holds six CA certificate files under path 50154304. They
     * have no key or PIN, so -1 is passed wherever a key or PIN ID would go. File IDs run from
     * 3000003 to 3000008 in the same order as the paths c008, c708, c00e, c70e, c00f and c70f.
     */
    private CardApplication createDataApp(Terminal terminal, int slotID, long idOfCard,  long idOfMFApplication, long idOfPinCH)
    {
        long idOfApplication = 1000004L;
        long idOfFile01 = 3000003L;
        long idOfFile02 = 3000004L;
        long idOfFile03 = 3000005L;
        long idOfFile04 = 3000006L;
        long idOfFile05 = 3000007L;
        long idOfFile06 = 3000008L;

        FileReference dirRef = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304");
        FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c008");
        FileEntry fileEntry01 = new FileEntry(dirRef , cerRef01);
        
        FileReference cerRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c708");
        FileEntry fileEntry02 = new FileEntry(dirRef , cerRef02);

        FileReference cerRef03 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c00e");
        FileEntry fileEntry03 = new FileEntry(dirRef , cerRef03);

        FileReference cerRef04 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c70e");
        FileEntry fileEntry04 = new FileEntry(dirRef , cerRef04);

        FileReference cerRef05 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c00f");
        FileEntry fileEntry05 = new FileEntry(dirRef , cerRef05);

        FileReference cerRef06 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c70f");
        FileEntry fileEntry06 = new FileEntry(dirRef , cerRef06);

        OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, -1L, idOfFile01, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, -1L, idOfFile02, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, -1L, idOfFile03, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, -1L, idOfFile04, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info05 = new OCFCertificateInfo(idOfCard, -1L, idOfFile05, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        OCFCertificateInfo info06 = new OCFCertificateInfo(idOfCard, -1L, idOfFile06, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
        
        CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA1", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info01);
        CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA2", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info02);
        CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA3", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info03);
        CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA4", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info04);
        CardFile file05 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA5", idOfFile05, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry05, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info05);
        CardFile file06 = new CardFileImpl(Disposeable.NO_LOCK, "cerCA6", idOfFile06, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry06, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), -1L, info06);
        
        CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
        // The application is given the first certificate's entry as its own entry, not one for the
        // directory alone.
        CardApplication applicationApp = new CardApplicationImpl("50154304",idOfApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        applicationApp.putFile(file01);
        applicationApp.putFile(file02);
        applicationApp.putFile(file03);
        applicationApp.putFile(file04);
        applicationApp.putFile(file05);
        applicationApp.putFile(file06);

        return applicationApp;
    }

    /**
     * Returns the card's certificate descriptions in a fixed order: signature certificate with key
     * 02 and PIN reference 0x81, encryption certificate with key 01 and PIN reference 0x01, then
     * the six CA certificates with no key and PIN reference 0. The paths mirror those in the
     * create*App methods, so a path change must be made in both places.
     */
    @Override
    public OCFCertificateInfo[] createCertificateInfos()
    {
        return new OCFCertificateInfo[]{
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"1fff"),
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"5015430443f1"),
                        new KeyID("02"),
                        (byte)0x81,
                        OCFCertificateInfo.ChainEntry.USER),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"501550724B01"),
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"501543044301"),
                        new KeyID("01"),
                        (byte)0x01,
                        OCFCertificateInfo.ChainEntry.USER),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304"),
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c008"),
                        null,
                        (byte)0x00,
                        OCFCertificateInfo.ChainEntry.CA),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304"),
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c708"),
                        null,
                        (byte)0x00,
                        OCFCertificateInfo.ChainEntry.CA),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304"),
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c00e"),
                        null,
                        (byte)0x00,
                        OCFCertificateInfo.ChainEntry.CA),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304"),
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c70e"),
                        null,
                        (byte)0x00,
                        OCFCertificateInfo.ChainEntry.CA),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304"),
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c00f"),
                        null,
                        (byte)0x00,
                        OCFCertificateInfo.ChainEntry.CA),
                new OCFCertificateInfo(
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304"),
                        new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE,"50154304c70f"),
                        null,
                        (byte)0x00,
                        OCFCertificateInfo.ChainEntry.CA),
        };


    }

    /**
     * Reports the flag computed by analizeCardTerminal; before that analysis, or when it failed,
     * it returns false.
     */
    @Override
    protected boolean usesASN1HeaderWithSignHash()
    {
        return asn1HeaderWithSignHash;
    }
    
    /**
     * Returns a new list on each call, ignoring the certificate info. SHA1 is always first, and
     * the five further algorithms are added only when the EF 5032 label did not end in "cc".
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(
            OCFCertificateInfo _info)
    {
        List c = new ArrayList();
        c.add("SHA1");
        if (asn1HeaderWithSignHash)
        {
            c.add("RIPEMD160");
            c.add("SHA224");
            c.add("SHA384");
            c.add("SHA512");
            c.add("SHA256");
        }
        return c;
    }
    /**
     * Reports every key as initialized without sending any command to the card.
     */
    protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException
    {
        return true;
    }
    /**
     * Builds the manage-security-environment data as tag 83, the key ID length and the key ID
     * bytes; a one-byte key ID 02 gives 83 01 02. P1 is 0x01 and P2 is the encryption-operation
     * constant whatever _type or _hashAlgorithm hold. Being final, subclasses cannot change it.
     */
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException
    {
        byte[] keyID = _info.getKeyID().getID();
        byte[] data = new byte[2+keyID.length];
        data[0] = (byte)0x83;
        data[1] = (byte)keyID.length;
        System. arraycopy(keyID, 0, data, 2, keyID.length);
        return APDUCommands.createManageSecurityEnvironmentCommand((byte)0x01, MSE_P2_ENCRYPTION_OPERATION, data);
    }
    protected GovCS.ResultObject decrypt(CardChannel _channel, OCFCertificateInfo _info, byte[] _encryptedBytes, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException
    {
        // The parent performs the card operation; only its result bytes are post-processed here.
        GovCS.ResultObject ro = super.decrypt(_channel, _info, _encryptedBytes, algorithmParameters);
        byte[] b = (byte[])ro.getResultData();
        // Data shorter than three bytes, or not starting with 00 02, is returned exactly as the
        // parent produced it.
        if (b!=null && b.length>=3)
        {
            // strip PKCS#1 type 2 padding
            if (b[0]==(byte)0x00 && b[1]==(byte)0x02)
            {
                // Scans from index 2 for the first zero byte; the payload is everything after it.
                // For 00 02 a1 b2 00 41 42, i stops at 4 and the result is 7-4-1 = 2 bytes, 41 42.
                // A separator in the last position gives an empty array.
                int i=2;
                int count = b.length;
                while(i<count && b[i]!=(byte)0x00)
                {
                    i++;
                }
                // Without a zero separator the block is rejected with an exception instead of
                // returning the padded bytes.
                if (i>=count) throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
                byte bb[] = new byte[b.length-i-1];
                System.arraycopy(b, i+1, bb, 0, bb.length);
                ro.setResultData(bb);
                return ro;
            }
        }
        return ro;
    }
    
    /**
     * Always true for this card type, independent of any data read from the card.
     */
    @Override
    public boolean isMultiSign()
    {
       return true;
    }
    
    /**
     * Delegates to the static check in Siemensv43, passing this card.
     */
    @Override
    public boolean isStapleSign()
    {
        return Siemensv43.isStapleSign( this );
    }

    /**
     * Gives the fixed MAXIMUM_COUNT_OF_STAPLE_SIGNATURES when isStapleSign is true and null
     * otherwise, so callers must handle a null counter.
     */
    @Override
    public Integer getStapleSignCounter()
    {
        return (isStapleSign())?MAXIMUM_COUNT_OF_STAPLE_SIGNATURES:null;
    }
}
