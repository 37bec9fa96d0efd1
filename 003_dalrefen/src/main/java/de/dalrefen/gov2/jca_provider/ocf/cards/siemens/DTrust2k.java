/*
 * Defines one smart-card profile on top of the Siemens base class: fixed answer-to-reset and
 * issuer bytes, a probe of the card's token label, and a fixed tree of applications, PINs, keys
 * and certificate files. analizeCardTerminal runs the probe after the base class has inspected the
 * terminal. It reads the PKCS#15 token info and sets asn1HeaderWithSignHash from the label. Until
 * that probe succeeds the flag is false, so usesASN1HeaderWithSignHash reports false and
 * getAvailableHashAlgorithmNames offers SHA1 alone. createCardInt and its three helpers build the
 * object model with fixed IDs, createCertificateInfos describes the same files and keys by path,
 * and createMSECommand and decrypt adapt the inherited signing and decryption steps to this card.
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

public class DTrust2k extends Siemensv43 {
   private static final Log LOG = LogFactory.getLog(DTrust2k.class);
   /**
    * Returned as is by getHistoricals; being static, the one array serves every instance.
    */
   private static byte[] HISTORICALS = new byte[]{(byte)200, 8};
   /**
    * Hex string handed to the base class through getIssuerConstant.
    */
   static final String EF_GDO_ISSUER_CONSTANT = "5a 0d d2 76 00 03 21";
   /**
    * Written only by analizeCardTerminal. It keeps its previous value, initially false, when the
    * probe throws or EF.DIR holds no matching AID.
    */
   private boolean asn1HeaderWithSignHash = false;

   protected String getIssuerConstant() {
      return EF_GDO_ISSUER_CONSTANT;
   }

   protected byte[] getHistoricals() {
      return HISTORICALS;
   }

   public String getDisplayName() {
      return "D-Trust-2k (25)";
   }

   @Override
   protected boolean isIssuerReadRequired() {
      return true;
   }

   /**
    * After the base analysis, reads EF.DIR (file 2f00). Only when that file lists the PKCS#15 AID
    * does it go on to select the application, read file 5032 and derive asn1HeaderWithSignHash
    * from the label found there. The CardChannelManager opened here is destroyed in the finally
    * block on every path.
    */
   public void analizeCardTerminal(CardTerminal _ct, boolean _keyboardAllowed) throws CardTerminalException {
      super.analizeCardTerminal(_ct, _keyboardAllowed);
      CommandAPDU cmd = null;
      ResponseAPDU res = null;
      CardChannelManager cardChannelManager = new CardChannelManager();

      try {
         CardChannel cc = cardChannelManager.init(this);
         cmd = new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 2f 00"));
         LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
         res = cc.sendCommandAPDU(cmd);
         LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
         // READ BINARY from offset 0 with Le 00 asks for up to 256 bytes, so only that much of
         // EF.DIR is parsed; res.data() excludes the status word.
         cmd = new CommandAPDU(HexString.parseHexString("00 b0 00 00 00"));
         LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
         res = cc.sendCommandAPDU(cmd);
         LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
         byte[] buf = res.data();

         // search the EF.DIR application templates (tag 0x61) for the PKCS#15 AID (tag 0x4f)
         byte[] aid;
         int i = 0;
         // The update clause clears aid after each template. Leaving the loop because the buffer
         // ran out, or breaking on a byte other than 0x61, therefore leaves aid null. Only the
         // break after a successful comparison with PKCS15AID leaves it non-null, which is what
         // the check below relies on.
         for(aid = null; i < buf.length; aid = null) {
            byte tag = buf[i++];
            if (tag != 97) {
               break;
            }

            // Each length is taken from a single signed byte, so the parse expects the short
            // one-byte length form throughout.
            int len = buf[i++];
            int end = i + len;

            // Walks the children of one template and stops at the first 0x4F. After the loop, i is
            // moved to the template end.
            for(; i < end; i += len) {
               tag = buf[i++];
               len = buf[i++];
               if (tag == 79) {
                  aid = new byte[len];
                  System.arraycopy(buf, i, aid, 0, len);
                  break;
               }
            }
            i = end;

            if (aid != null && Arrays.equals(aid, PKCS15AID)) {
               break;
            }
         }

         if (aid != null) {
            // SELECT by AID (P1 04) with P2 0c, so no FCI comes back, followed by SELECT of file
            // 5032 inside that application.
            cmd = new CommandAPDU(HexString.parseHexString("00 a4 04 0c 0c a0 00 00 00 63 50 4b 43 53 2d 31 35"));
            LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
            res = cc.sendCommandAPDU(cmd);
            LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
            cmd = new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 50 32"));
            LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
            res = cc.sendCommandAPDU(cmd);
            LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
            // Reads only three bytes: the outer tag plus enough of the length to tell the one-byte
            // form from the 0x81 two-byte form.
            cmd = new CommandAPDU(HexString.parseHexString("00 b0 00 00 03"));
            LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
            res = cc.sendCommandAPDU(cmd);
            LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
            byte[] hdr = res.data();
            String p2 = "02 ";
            // A length byte of 0x81 means the real length is in the third byte and the contents
            // start at offset 3; otherwise the second byte is the length and the contents start at
            // offset 2. For example, header xx 81 a0 yields READ BINARY 00 b0 00 03 a0, and header
            // xx 45 yy yields 00 b0 00 02 45. Either way the response holds just the outer
            // element's contents.
            int outerLen = hdr[1] & 0xff;
            if (outerLen == 0x81) {
               p2 = "03 ";
               outerLen = hdr[2] & 0xff;
            }
            cmd = new CommandAPDU(HexString.parseHexString("00 b0 00 " + p2 + String.format("%02x", outerLen)));
            LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
            res = cc.sendCommandAPDU(cmd);
            LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
            buf = res.data();
            // skip the first three TLV elements of the token info, the fourth holds the label
            i = 0;
            // Each group skips a tag byte, reads a one-byte length and jumps over the value. For
            // contents 02 01 00 04 02 aa bb 0c 01 41 80 02 .. .., i passes 3, 7 and 10, and ends
            // at 12 with len 2. The label is therefore bytes 12 and 13.
            ++i;
            int len = buf[i++];
            i += len;
            ++i;
            len = buf[i++];
            i += len;
            ++i;
            len = buf[i++];
            i += len;
            ++i;
            len = buf[i++];
            ByteBuffer bb = ByteBuffer.wrap(buf, i, len);
            CharBuffer cb = Charset.forName("UTF-8").decode(bb);
            String label = cb.toString();
            LOG.debug("Label : " + label);
            // A label ending in "cc" clears the flag, which limits hashing to SHA1; any other
            // label sets it.
            this.asn1HeaderWithSignHash = !label.endsWith("cc");
            LOG.debug("asn1HeaderWithSignHash : " + this.asn1HeaderWithSignHash);
         }
      } catch (Throwable t) {
         // Any failure, including index overruns on short or malformed file contents, is only
         // logged. Card setup then continues with the flag unchanged.
         LOG.error("", t);
      } finally {
         cardChannelManager.destroy();
      }

   }

   /**
    * Builds the card model from a fresh registry card ID. The MF application's manager holds three
    * applications (signature; encryption/decryption/authentication; CA data) plus PIN 2000001 with
    * reference 1. IDs are fixed per kind: applications 1000000+, PINs 2000000+, files 3000000+,
    * keys 4000000+. They must stay consistent across the helpers, because this PIN lists key
    * 4000003 and that key and its certificate info name PIN 2000001 through idOfPinCH.
    */
   protected Card createCardInt(Terminal terminal, int slotID) {
      long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
      long idOfMFApplication = 1000000L;
      FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
      FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
      long idOfPin = 2000001L;
      byte pinID = 1;
      CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Authentisierungs-/Verschlüsselungs-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{4000003L});
      CardApplication applicationSIGN = this.createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
      CardApplication applicationEncDecAut = this.createEncDecAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
      CardApplication applicationData = this.createDataApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
      CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
      mfManager.putApplication(applicationSIGN);
      mfManager.putApplication(applicationEncDecAut);
      mfManager.putApplication(applicationData);
      mfManager.putPin(pin);
      CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
      Card card = new CardImpl(this.getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, Card.CardTypeEnum.DTRUST_24_2CC.getType(), super.getCard(), mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
      return card;
   }

   /**
    * Builds the signature application: certificate file 3000001 at 5015430443f1 and key 4000001
    * with card key reference 02. It also has its own PIN 2000002 with reference byte -127 (0x81),
    * which guards only that key; the certificate info and the key both carry this PIN ID. The
    * application is named 1fff, but its entry is the certificate's fileEntry01.
    */
   private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
      long idOfApplication = 1000001L;
      long idOfPin = 2000002L;
      long idOfFile01 = 3000001L;
      long idOfKey01 = 4000001L;
      KeyID k01 = new KeyID("02");
      byte pinID = -127;
      FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1fff");
      FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "5015430443f1");
      FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
      OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
      CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
      CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID, new long[]{idOfKey01});
      CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin, k01);
      CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
      CardApplication applicationApp = new CardApplicationImpl("1fff", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()}), fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
      applicationApp.putFile(file01);
      applicationApp.putPin(pin);
      applicationApp.putKey(key01);
      return applicationApp;
   }

   /**
    * Builds the encryption, decryption and authentication application around certificate file
    * 3000002 and key 4000003 with card key reference 01. It gets no PIN of its own. Instead, the
    * certificate info and the key both use the MF-level PIN passed as idOfPinCH, matching the key
    * list given to that PIN in createCardInt.
    */
   private CardApplication createEncDecAutApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
      long idOfApplication = 1000002L;
      long idOfFile = 3000002L;
      long idOfKey = 4000003L;
      KeyID k = new KeyID("01");
      FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B01");
      FileReference cerRef = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301");
      FileEntry fileEntry = new FileEntry(dirRefApp, cerRef);
      OCFCertificateInfo info = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile, idOfKey, OCFCertificateInfo.ChainEntry.USER, null, null);
      CardFile file = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDecAut", idOfFile, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey);
      // The key type merges seven usages with TypedType BIT: the default and plain forms of
      // decryption, encryption and authentication, plus authentication by decryption.
      CardKey key = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey/AuthenticationKey", idOfKey, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(), CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DECRYPTION.getType()}), fileEntry, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info, idOfFile, idOfPinCH, k);
      CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
      CardApplication applicationApp = new CardApplicationImpl("501550724B01", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(), CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(), CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()}), fileEntry, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
      applicationApp.putFile(file);
      applicationApp.putKey(key);
      return applicationApp;
   }

   /**
    * Builds an application of unknown type holding six transparent CA certificate files, IDs
    * 3000003 to 3000008, all under directory 50154304.
    */
   private CardApplication createDataApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
      long idOfApplication = 1000004L;
      long idOfFile01 = 3000003L;
      long idOfFile02 = 3000004L;
      long idOfFile03 = 3000005L;
      long idOfFile04 = 3000006L;
      long idOfFile05 = 3000007L;
      long idOfFile06 = 3000008L;
      FileReference dirRef = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304");
      FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c008");
      FileEntry fileEntry01 = new FileEntry(dirRef, cerRef01);
      FileReference cerRef02 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c708");
      FileEntry fileEntry02 = new FileEntry(dirRef, cerRef02);
      FileReference cerRef03 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c00e");
      FileEntry fileEntry03 = new FileEntry(dirRef, cerRef03);
      FileReference cerRef04 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c70e");
      FileEntry fileEntry04 = new FileEntry(dirRef, cerRef04);
      FileReference cerRef05 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c00f");
      FileEntry fileEntry05 = new FileEntry(dirRef, cerRef05);
      FileReference cerRef06 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c70f");
      FileEntry fileEntry06 = new FileEntry(dirRef, cerRef06);
      // Each CA info passes -1 for the PIN and the key, and each file passes -1 as its key ID, so
      // these certificates are bound to no key and no PIN. The application itself takes the first
      // file's entry.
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
      CardApplication applicationApp = new CardApplicationImpl("50154304", idOfApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
      applicationApp.putFile(file01);
      applicationApp.putFile(file02);
      applicationApp.putFile(file03);
      applicationApp.putFile(file04);
      applicationApp.putFile(file05);
      applicationApp.putFile(file06);
      return applicationApp;
   }

   /**
    * Returns eight path-based descriptions that mirror the model from createCardInt, in this
    * order. First the signature certificate, with key 02 and PIN byte -127. Next the encryption
    * certificate, with key 01 and PIN byte 1. Last the six CA certificates, with no key and PIN
    * byte 0. A path or key reference changed in one place must be changed in the other.
    */
   public OCFCertificateInfo[] createCertificateInfos() {
      return new OCFCertificateInfo[]{new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1fff"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "5015430443f1"), new KeyID("02"), (byte)-127, OCFCertificateInfo.ChainEntry.USER), new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B01"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301"), new KeyID("01"), (byte)1, OCFCertificateInfo.ChainEntry.USER), new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c008"), null, (byte)0, OCFCertificateInfo.ChainEntry.CA), new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c708"), null, (byte)0, OCFCertificateInfo.ChainEntry.CA), new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c00e"), null, (byte)0, OCFCertificateInfo.ChainEntry.CA), new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c70e"), null, (byte)0, OCFCertificateInfo.ChainEntry.CA), new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c00f"), null, (byte)0, OCFCertificateInfo.ChainEntry.CA), new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304"), new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "50154304c70f"), null, (byte)0, OCFCertificateInfo.ChainEntry.CA)};
   }

   protected boolean usesASN1HeaderWithSignHash() {
      return this.asn1HeaderWithSignHash;
   }

   /**
    * Builds a new list on each call without reading _info, so every key on the card gets the same
    * answer. This is SHA1 alone while the flag is false, and SHA1 plus five more names once the
    * label probe has set it.
    */
   public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
      ArrayList hashAlgorithmNames = new ArrayList();
      hashAlgorithmNames.add("SHA1");
      if (this.asn1HeaderWithSignHash) {
         hashAlgorithmNames.add("RIPEMD160");
         hashAlgorithmNames.add("SHA224");
         hashAlgorithmNames.add("SHA384");
         hashAlgorithmNames.add("SHA512");
         hashAlgorithmNames.add("SHA256");
      }

      return hashAlgorithmNames;
   }

   /**
    * Reports every key as initialized without sending any command to the card.
    */
   protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
      return true;
   }

   /**
    * Sends the same MANAGE SECURITY ENVIRONMENT for every operation type and hash algorithm,
    * reading only the key ID from _info. The data is tag 0x83 (-125), one length byte, then the
    * key ID. Key ID 02 gives 83 01 02, and key ID 01 gives 83 01 01.
    */
   protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
      byte[] keyID = _info.getKeyID().getID();
      byte[] data = new byte[2 + keyID.length];
      data[0] = -125;
      data[1] = (byte)keyID.length;
      System.arraycopy(keyID, 0, data, 2, keyID.length);
      // 1 and MSE_P2_ENCRYPTION_OPERATION (0xB8) are passed as the two MSE parameter bytes.
      return APDUCommands.createManageSecurityEnvironmentCommand((byte)1, MSE_P2_ENCRYPTION_OPERATION, data);
   }

   /**
    * Lets the base class run the card decryption, then strips padding only from a result that
    * starts 00 02. A null result, one under three bytes, or one with any other start is returned
    * unchanged. A 00 02 result with no zero byte after index 1 raises ResponseCodeException.
    */
   protected GovCS.ResultObject decrypt(CardChannel _channel, OCFCertificateInfo _info, byte[] _encryptedBytes, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
      GovCS.ResultObject ro = super.decrypt(_channel, _info, _encryptedBytes, algorithmParameters);
      byte[] resultBytes = (byte[])ro.getResultData();
      if (resultBytes != null && resultBytes.length >= 3) {
         // strip PKCS#1 block type 2 padding
         if (resultBytes[0] == 0 && resultBytes[1] == 2) {
            int i;
            int count = resultBytes.length;

            // Scans from index 2 for the first zero byte, which separates the padding from the
            // message. For 00 02 aa bb 00 11 22 the scan stops at i = 4.
            for(i = 2; i < count && resultBytes[i] != 0; ++i) {
               ;
            }
            if (i >= count) {
               throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
            }

            // The message runs from i + 1 to the end: length 7 - 4 - 1 = 2, giving 11 22 in the
            // example. A zero in the last byte yields an empty array.
            byte[] unpadded = new byte[resultBytes.length - i - 1];
            System.arraycopy(resultBytes, i + 1, unpadded, 0, unpadded.length);
            ro.setResultData(unpadded);
         }

         return ro;
      } else {
         return ro;
      }
   }

   /**
    * Fixed false for this profile.
    */
   public boolean isMultiSign() {
      return false;
   }
}
