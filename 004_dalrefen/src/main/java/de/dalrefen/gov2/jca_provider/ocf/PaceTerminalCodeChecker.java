/*
 * Turns the status bytes that a card terminal returns after a protocol run into exceptions.
 * checkTerminalCode takes the first four response bytes, passes them through ByteUtil.flip, and
 * returns normally only when all four are zero. Otherwise it runs the category checks in turn, and
 * each one throws when its pattern matches. A code that matches no check ends in a generic
 * CardTerminalException showing its hex value.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;

import java.math.BigInteger;

import opencard.core.terminal.CardTerminalException;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
public final class PaceTerminalCodeChecker {

  // hide constructor
  private PaceTerminalCodeChecker() {}

  /**
   * A response shorter than four bytes throws "no response received", and bytes after the fourth
   * are ignored. The helpers' byte patterns don't overlap, so at most one of them throws and the
   * call order only matters for the final fallback.
   */
  public static void checkTerminalCode(String pinName, byte[] bResult) throws CardTerminalException,
      WrongPinException, PinInputCancelledException, PinInputTimeoutException, OCFException {
    AssertUtil.notNullOrEmpty(bResult, "result from terminal");
    if (!ArrayUtil.isNullOrEmpty(bResult) && bResult.length >= 4) {
      // After flip, the checks below read index 0 as the category byte and indices 2 and 3 as the
      // detail value.
      byte[] terminalExecutionError = ByteUtil.flip(ByteUtil.subbytes(bResult, 0, 4));
      // The first four bytes form the execution result/error code
      if (!ByteUtil.equals(terminalExecutionError, HexUtil.parse("00000000"))) {
        checkFXXXS152(pinName, terminalExecutionError);
        checkF010000X(terminalExecutionError);
        checkF020000X(pinName, terminalExecutionError);
        checkD000000X(terminalExecutionError);
        checkE000000X(terminalExecutionError);
        throw new CardTerminalException("protocol failed at terminal, unknown error: "
            + HexUtil.hexify(terminalExecutionError));
      }
    } else {
      throw new CardTerminalException("protocol failed at terminal - no response received"
          + " (at least 4 bytes required containing execution result code");
    }
  }

  /**
   * E0 00 00 xx throws for xx from 01 to 03 and from 06 to 0A; 04 and 05 fall through to the
   * unknown-error exception.
   */
  private static void checkE000000X(byte[] terminalExecutionError) throws CardTerminalException {
    if ((terminalExecutionError[0] == (byte) 0xE0) && (terminalExecutionError[1] == 0) && (terminalExecutionError[2] == 0)
        && (((terminalExecutionError[3] >= 1) && (terminalExecutionError[3] <= 3))
        || ((terminalExecutionError[3] >= 6) && (terminalExecutionError[3] <= 0x0A)))) {
      throw new CardTerminalException("protocol failed at terminal, error in execution: "
          + HexUtil.hexify(terminalExecutionError));
    }
  }

  /**
   * Matches D0 00 00 01 to 03 only; any other last byte falls through.
   */
  private static void checkD000000X(byte[] terminalExecutionError) throws CardTerminalException {
    if ((terminalExecutionError[0] == (byte) 0xD0) && (terminalExecutionError[1] == 0) && (terminalExecutionError[2] == 0)
        && ((terminalExecutionError[3] >= 1) && (terminalExecutionError[3] <= 3))) {
      throw new CardTerminalException("protocol failed at terminal, data input error: "
          + HexUtil.hexify(terminalExecutionError));
    }
  }

  /**
   * Only 01 (cancel, code 0x6401) and 02 (timeout, code 0x6400) throw. Any other last byte, such
   * as F0 20 00 03, returns and ends as an unknown error.
   */
  private static void checkF020000X(String pinName, byte[] terminalExecutionError) throws PinInputCancelledException,
      PinInputTimeoutException {
    if ((terminalExecutionError[0] == (byte) 0xF0) && (terminalExecutionError[1] == 0x20) && (terminalExecutionError[2] == 0)) {
      if (terminalExecutionError[3] == 1) {
        throw new PinInputCancelledException(pinName, 0x6401, "input cancelled");
      } else if (terminalExecutionError[3] == 2) {
        throw new PinInputTimeoutException(pinName, 0x6400, "timeout");
      }
    }
  }

  /**
   * Matches F0 10 00 01 and F0 10 00 02.
   */
  private static void checkF010000X(byte[] terminalExecutionError) throws CardTerminalException {
    if ((terminalExecutionError[0] == (byte) 0xF0) && (terminalExecutionError[1] == 0x10) && (terminalExecutionError[2] == 0)
        && ((terminalExecutionError[3] >= 1) && (terminalExecutionError[3] <= 2))) {
      throw new CardTerminalException("protocol failed at terminal, card communication error: "
          + HexUtil.hexify(terminalExecutionError));
    }
  }

  /**
   * Covers F0 with a second byte from 00 to 06 and F8 with a second byte from 00 to 0C; these
   * ranges stay clear of the F0 10 and F0 20 codes handled elsewhere.
   */
  private static void checkFXXXS152(String pinName, byte[] terminalExecutionError) throws WrongPinException,
      OCFException {
    if (((terminalExecutionError[0] == (byte) 0xF0) && (terminalExecutionError[1] >= 0) && (terminalExecutionError[1] <= 6))
        || ((terminalExecutionError[0] == (byte) 0xF8) && (terminalExecutionError[1] >= 0x00) && (terminalExecutionError[1] <= 0x0C))) {
      // Ausgabe generell als OCF-Fehlercode
      int iReturnCode = (((terminalExecutionError[2] + 256) % 256) * 256) + ((terminalExecutionError[3] + 256) % 256);
      // special case: status word 63Cx signals a wrong PIN (x = retry counter)
      if ((terminalExecutionError[2] == (byte) 0x63) && ((terminalExecutionError[3] & 0xF0) == 0xC0)) {
        // The code passed on is bytes 2 and 3 read as unsigned and joined, so F0 00 63 C2 gives
        // 0x63C2 (25538).
        throw new WrongPinException(pinName, iReturnCode, "wrong password entered");
      } else {
        // Here the code is all four bytes read as a signed big-endian int, so F0 00 6A 82 gives
        // 0xF0006A82, which is -268408190, not the two-byte value computed above.
        throw new OCFException(new BigInteger(terminalExecutionError).intValue(), "card returned error code");
      }
    }
  }
}
