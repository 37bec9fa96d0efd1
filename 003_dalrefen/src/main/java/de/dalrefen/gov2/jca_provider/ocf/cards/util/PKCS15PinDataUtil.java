package de.dalrefen.gov2.jca_provider.ocf.cards.util;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads PKCS15 PIN specification data and provides it via method calls
 */
public class PKCS15PinDataUtil {

  /**
   * Logger instance to use
   */
  private static final Log LOG = LogFactory.getLog(PKCS15PinDataUtil.class);

  /**
   * The data to store
   */
  private Map<BigInteger, ASN1> pinInfoMap = new HashMap<>();

  /**
   * The card service to use
   */
  private GovCS cardService = null;

  /**
   * Constructor
   * @param cs GovCS to use
   * @throws IllegalArgumentException if parameter is null
   */
  public PKCS15PinDataUtil(GovCS cs) throws IllegalArgumentException {
    AssertUtil.notNull(cs, "card service");
    this.cardService = cs;
  }

  /**
   * Stores ASN1 of requested PIN data
   * @param authObject readed ASN1 of requested PIN data
   * @throws IOException if the pin path can not be determined
   * @throws IllegalArgumentException if argument is null
   */
  private void storePinData(ASN1 authObject) throws IOException, IllegalArgumentException {
    AssertUtil.notNull(authObject, "ASN.1 of Authentication Object");
    ASN1 pinAttrib = null;
    byte[] completePinPath = null;
    byte[] pinPath = null;
    try {
      // Tag A1 wraps the PIN-specific attributes. Without it the object cannot be keyed and
      // IOException is thrown.
      pinAttrib = new ASN1(authObject.getChildElementsByDTagBytes(HexUtil.parse("a1"))[0].getValue());
    } catch (ArrayIndexOutOfBoundsException e1) {
      throw new IOException("pin path could not be determined");
    }
    try {
      // The first SEQUENCE in the attributes is the path. When it is missing, pinPath stays null
      // and no exception leaves this block.
      ASN1 seq = pinAttrib.getChildElementsByTag((short) 0x30)[0];
      pinPath = seq.getChildElements()[0].getValue();

      // A leading 3F00 is cut off so that absolute paths and paths relative to the master file
      // give the same key. searchPinData strips the directory the same way. A path shorter than
      // two bytes lands in the catch and is kept as read.
      if (pinPath[0] == (byte) 0x3F && pinPath[1] == (byte) 0x00) {
        pinPath = ByteUtil.subbytes(pinPath, 2);
      }
    } catch (ArrayIndexOutOfBoundsException e2) {
            // no valid pin path
    }
    try {
      byte[] pinRefBytes = pinAttrib.getChildElementsByDTagBytes(HexUtil.parse("80"))[0].getValue();
      // Only the last byte of the pin reference is kept as PIN ID, e.g. reference 00 81 gives 81.
      byte pinID = pinRefBytes[pinRefBytes.length - 1];
      completePinPath = ByteUtil.combine(pinPath, new byte[] { pinID });
    } catch (ArrayIndexOutOfBoundsException e) {
      // A missing pin reference takes its default value 0.
      completePinPath = ByteUtil.combine(pinPath, new byte[] { 0 });
    }

    // Keyed by BigInteger because byte arrays hash by identity; equal byte contents give equal
    // keys, so searchPinData finds this entry only if it builds the same bytes. Leading zero bytes
    // do not change the value.
    pinInfoMap.put(new BigInteger(completePinPath), authObject);
  }

  /**
   * Exctracts minimal PIN length
   * @param authObject the PIN authentication object to read from
   * @return minimal PIN length if available
   * @throws IOException if field not available or parameter is not a PIN authentication object
   * @throws IllegalArgumentException if argument is null
   */
  private static int extractMinPinLengthInt(ASN1 authObject) throws IOException, IllegalArgumentException {
    AssertUtil.notNull(authObject, "pin data object");
    try {
      ASN1 pinAttrib = new ASN1(authObject.getChildElementsByDTagBytes(HexUtil.parse("a1"))[0].getValue());
      // The first INTEGER of the attributes is the minimum length. An empty value makes BigInteger
      // throw NumberFormatException, reported as IOException. Values beyond int range are cut down
      // by intValue.
      return new BigInteger(pinAttrib.getChildElementsByTag((short) 0x02)[0].getValue()).intValue();
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IOException("data not available", e);
    } catch (NumberFormatException e) {
      throw new IOException("data not available", e);
    }
  }

  /**
   * Exctracts maximal PIN length
   * @param authObject the PIN authentication object to read from
   * @return maximal PIN length if available
   * @throws IOException if field not available or parameter is not a PIN authentication object
   * @throws IllegalArgumentException if argument is null
   */
  private static int extractMaxPinLengthInt(ASN1 authObject) throws IOException, IllegalArgumentException {
    AssertUtil.notNull(authObject, "pin data object");
    try {
      ASN1 pinAttrib = new ASN1(authObject.getChildElementsByDTagBytes(HexUtil.parse("a1"))[0].getValue());
      ASN1[] integerChildren = pinAttrib.getChildElementsByTag((short) 0x02);
      // PKCS #15 PIN attributes hold minLength, storedLength and an optional maxLength as INTEGERs
      // in that order. With only two, the second (storedLength) is returned as the maximum. Fewer
      // than two ends in IOException.
      ASN1 maxLengthChild = integerChildren[1];
      if (integerChildren.length > 2) {
        maxLengthChild = integerChildren[2];
      }
      return new BigInteger(maxLengthChild.getValue()).intValue();
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IOException("data not available", e);
    } catch (NumberFormatException e) {
      throw new IOException("data not available", e);
    }
  }

  /**
   * Searches data of requested pin
   * @param info certificate info
   * @return ASN1 object with PIN data
   */
  private ASN1 searchPinData(OCFCertificateInfo info) throws IllegalArgumentException {
    AssertUtil.notNull(info, "certificate info");
    AssertUtil.notNull(info.getPin(), "pin of certificate info");
    byte[] pinID = new byte[] {
        info.getPin().getPinID()
    };
    byte[] directory = null;
    // A missing parent application, file entry or directory, or a reference shorter than two
    // bytes, leaves directory null or unstripped instead of failing.
    try {
      directory = info.getPin().getParentApplication().getFileEntry().getDirectory().reference;
      if (directory[0] == (byte) 0x3F && directory[1] == (byte) 0x00) {
        directory = ByteUtil.subbytes(directory, 2);
      }
    } catch (ArrayIndexOutOfBoundsException | NullPointerException e1) {
            // ignore exception and check to get pin by its ID
    }

    byte[] completePinPath = ByteUtil.combine(directory, pinID);
    // Directory plus ID is tried first. If that misses, the ID alone is tried, for entries whose
    // stored path differs or is absent.
    ASN1 pinData = pinInfoMap.get(new BigInteger(completePinPath));
    if (pinData == null) {
      pinData = pinInfoMap.get(new BigInteger(pinID));
    }
    return pinData;
  }

  /**
   * Returns minimal length of pin in bytes
   * @param info the OCF certificate info to use
   * @return minimal length of pin in bytes as {@link Integer} object, if supported
   * @throws IllegalArgumentException if argument is null
   */
  public Integer getMinPINLength(OCFCertificateInfo info) throws IllegalArgumentException {
    AssertUtil.notNull(info, "certificate info");
    // Returns null, not 0, when readPKCS15PinData stored nothing for this PIN or the field cannot
    // be read.
    ASN1 pinData = searchPinData(info);
    if (pinData != null) {
      try {
        return extractMinPinLengthInt(pinData);
      } catch (IOException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Returns maximal length of pin in bytes
   * @param info the OCF certificate info to use
   * @return maximal length of pin in bytes as {@link Integer} object, if supported
   * @throws IllegalArgumentException if argument is null
   */
  public Integer getMaxPINLength(OCFCertificateInfo info) throws IllegalArgumentException {
    AssertUtil.notNull(info, "certificate info");
    ASN1 pinData = searchPinData(info);
    if (pinData != null) {
      try {
        return extractMaxPinLengthInt(pinData);
      } catch (IOException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Reads PKCS15 authentication object data and stores those for PIN values to extract length specs
   */
  public void readPKCS15PinData() {
    CardChannelManager cardChannelManager = new CardChannelManager();

    try {
      CommandAPDU cmd = null;
      ResponseAPDU res = null;

      CardChannel cc = cardChannelManager.init(cardService);

      //
      // select pkcs15 application
      // 00 a4 04 0c 0c a0 00 00 00 63 50 4b 43 53 2D 31 35
      //
      cmd = new CommandAPDU(HexUtil.parse("00 a4 04 0c 0c a0 00 00 00 63 50 4b 43 53 2d 31 35"));
      LOG.debug("CMD : " + HexUtil.hexify(cmd.getBuffer()));
      res = cc.sendCommandAPDU(cmd);
      LOG.debug("RES : " + HexUtil.hexify(res.getBuffer()));

      // select token information file
      // 00 a4 02 0c 02 50 31
      //
      cmd = new CommandAPDU(HexUtil.parse("00 a4 02 0c 02 50 31"));
      LOG.debug("CMD : " + HexUtil.hexify(cmd.getBuffer()));
      res = cc.sendCommandAPDU(cmd);
      LOG.debug("RES : " + HexUtil.hexify(res.getBuffer()));

      // read binary whole file
      //
      cmd = APDUCommands.createReadBinaryCommand(0, 0);
      LOG.debug("CMD : " + HexUtil.hexify(cmd.getBuffer()));
      res = cc.sendCommandAPDU(cmd);
      LOG.debug("RES : " + HexUtil.hexify(res.getBuffer()));


      //
      // process content of file
      //
      ASN1 seq = null;
      ASN1 innerSeq = null;
      // The file content is wrapped in an outer SEQUENCE so that its concatenated top-level
      // objects can be read as children.
      seq = new ASN1((byte) 0x30, res.data());
      // path to authentication object file
      innerSeq = new ASN1(seq.getChildElementsByDTagBytes(HexUtil.parse("A8"))[0].getValue());
      // The first child of the A8 entry is used as path data for the following SELECT. A missing
      // A8 entry throws and ends the whole read.
      byte[] pathBytes = innerSeq.getChildElements()[0].getValue();


      //
      // select DF
      // e.g. 00 a4 08 0c 03 50 15 04
      //
      cmd = new CommandAPDU(ByteUtil.combine(HexUtil.parse("00 a4 08 0c"), ByteUtil.combine(new byte[] {
          (byte) pathBytes.length
      }, pathBytes)));
      LOG.debug("CMD : " + HexUtil.hexify(cmd.getBuffer()));
      res = cc.sendCommandAPDU(cmd);
      LOG.debug("RES : " + HexUtil.hexify(res.getBuffer()));


      // if selection failed, try the alternative select command

      if (res.sw() != 0x9000) {
        //select by path
        //
        // select DF
        // e.g. 00 a4 09 0c 03 50 15 04
        //
        cmd = new CommandAPDU(ByteUtil.combine(HexUtil.parse("00 a4 09 0c"), ByteUtil.combine(new byte[] {
            (byte) pathBytes.length
        }, pathBytes)));
        LOG.debug("CMD : " + HexUtil.hexify(cmd.getBuffer()));
        res = cc.sendCommandAPDU(cmd);
        LOG.debug("RES : " + HexUtil.hexify(res.getBuffer()));
      }

      //get authentication object file
      cmd = APDUCommands.createReadBinaryCommand(0, 0);
      LOG.debug("CMD : " + HexUtil.hexify(cmd.getBuffer()));
      res = cc.sendCommandAPDU(cmd);
      LOG.debug("RES : " + HexUtil.hexify(res.getBuffer()));


      // Status 9000 means the file could be read as a transparent file. Otherwise it is read
      // record by record.
      if (res.sw() == 0x9000) {
        seq = new ASN1((byte) 0x30, res.data());
        // match authentication objects
        for (ASN1 authObject : seq.getChildElementsByTag((short) 0x30)) {
          // Only objects whose label, the first child of the first inner SEQUENCE, contains "PIN"
          // (case-sensitive) are stored.
          ASN1 commonAttrib = authObject.getChildElementsByTag((short) 0x30)[0];
          String pinName = new String(commonAttrib.getChildElements()[0].getValue());
          if (pinName.contains("PIN")) {
            storePinData(authObject);
          }
        }
      } else {
        //iterate over record file
        int i = 0;
        while (i != -1) {
          // i is incremented before use, so records are read from number 1 upward. The loop ends
          // only on the first status other than 9000.
          cmd = new CommandAPDU(HexUtil.parse("00 b2 " + HexUtil.hexify(++i) + " 00 00"));
          LOG.debug("CMD : " + HexUtil.hexify(cmd.getBuffer()));
          res = cc.sendCommandAPDU(cmd);
          LOG.debug("RES : " + HexUtil.hexify(res.getBuffer()));

          if (res.sw() != 0x9000) {
            i = -1;
            continue;
          }
          // Each record is one TLV whose value is parsed again to get the authentication object.
          ASN1 authObject = new ASN1(new ASN1(res.data()).getValue());
          ASN1 commonAttrib = authObject.getChildElementsByTag((short) 0x30)[0];
          String pinName = new String(commonAttrib.getChildElements()[0].getValue());
          if (!pinName.contains("PIN")) {
            continue;
          }
          storePinData(authObject);
        }
      }

      //reset select
      cmd = new CommandAPDU(HexUtil.parse("00 a4 00 0c"));
      // SELECT with P1 00 and no data returns to the master file for later commands.
      LOG.debug("CMD : " + HexUtil.hexify(cmd.getBuffer()));
      res = cc.sendCommandAPDU(cmd);
      LOG.debug("RES : " + HexUtil.hexify(res.getBuffer()));

    } catch (Throwable t) { // NOSONAR
      // Every failure, including card errors and malformed ASN.1, is only logged. Entries stored
      // before the failure stay in the map.
      LOG.error("", t);
    } finally {
      // Runs after a failure too, so the channel is always released.
      cardChannelManager.destroy();
    }
  }

}
