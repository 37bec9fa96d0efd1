/*
 * Static helpers that read, check and rewrite ISO 7816-4 command APDUs, given as OpenCard
 * CommandAPDU objects or as raw byte arrays. Most readers first settle the command case: a
 * GISOCommandAPDU reports its own case, and any other APDU is classified from its total length and
 * the Lc/Le bytes by getCommandCaseInt. CommandCaseEnum then supplies the widths of the Lc and Le
 * fields, which are used to locate Lc, data and Le. Byte-array overloads that take a case first
 * run checkSimpleCommandBytesAndCommandCase, which checks the length against that case, and then
 * wrap the bytes in a new CommandAPDU. Overloads that take a CommandAPDU and a case re-detect the
 * case and reject a mismatch. changeLE edits the APDU in place when its buffer is large enough and
 * otherwise returns a new, larger APDU, while createLCBytes and createLEBytes produce the short or
 * extended length encodings.
 */
package de.dalrefen.gov2.jca_provider.ocf.apdu;

import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.CASE_1;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.CASE_2;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.CASE_3;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.CASE_4;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.COUNT_EXTENDED;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.COUNT_EXTENDED_LE_CASE4;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.COUNT_HEADER;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.COUNT_SHORT;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.EXTENDED_FILL_BYTE;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.EXTENDED_MAX_LC;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.EXTENDED_MAX_LE;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.INDEX_CLA;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.INDEX_INS;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.INDEX_LC_LE;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.INDEX_P1;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.INDEX_P2;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.MIN_LC;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.MIN_LE;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.NO_LC;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.NO_LE;
import static de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.SHORT_MAX_LE;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.constants.Constants;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.CommandCaseEnum;

import java.math.BigInteger;

import opencard.core.terminal.CommandAPDU;

public class GISOCommandAPDUUtil {

	private GISOCommandAPDUUtil() {
		// private constructor
	}

	/**
	 * Maps null and zero-length input to the shared EMPTY_PRIMITIVE_BYTE_ARRAY instance and
	 * returns any other array unchanged, so callers never get null back.
	 */
	public static byte[] checkData(byte[] data) {
		if (data == null || data.length <= 0)
			return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
		return data;
	}

	/**
	 * For a GISOCommandAPDU the value comes from its own getter; otherwise the byte at INDEX_CLA
	 * is read from the raw buffer. getINS, getP1 and getP2 below follow the same pattern with
	 * their own indices.
	 */
	public static Byte getCLA(CommandAPDU command)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		if (GISOCommandAPDU.class.isInstance(command))
			return ((GISOCommandAPDU) command).getCLA();
		// getByte returns an int; the value is narrowed back to a signed byte before boxing, so
		// 0xA0 comes back as -96.
		int result = command.getByte(INDEX_CLA);
		// A -1 from getByte is taken as "no byte at that position" and reported as null rather
		// than as the byte 0xFF.
		if (result == -1) {
			return null;
		}
		return (byte) result;
	}

	public static Byte getINS(CommandAPDU command)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		if (GISOCommandAPDU.class.isInstance(command))
			return ((GISOCommandAPDU) command).getINS();
		int result = command.getByte(INDEX_INS);
		if (result == -1) {
			return null;
		}
		return (byte) result;
	}

	public static Byte getP1(CommandAPDU command)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		if (GISOCommandAPDU.class.isInstance(command))
			return ((GISOCommandAPDU) command).getP1();
		int result = command.getByte(INDEX_P1);
		if (result == -1) {
			return null;
		}
		return (byte) result;
	}

	public static Byte getP2(CommandAPDU command)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		if (GISOCommandAPDU.class.isInstance(command))
			return ((GISOCommandAPDU) command).getP2();
		int result = command.getByte(INDEX_P2);
		if (result == -1) {
			return null;
		}
		return (byte) result;
	}

	/**
	 * Returns the empty constant for APDUs shorter than a header, the GISOCommandAPDU's own header
	 * for that subtype, and otherwise a fresh copy of the first four bytes.
	 */
	public static byte[] getHeader(CommandAPDU command)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		byte[] cmdBytes = command.getBytes();
		if (cmdBytes == null || cmdBytes.length < COUNT_HEADER)
			return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
		byte[] result = new byte[COUNT_HEADER];
		if (GISOCommandAPDU.class.isInstance(command)) {
			GISOCommandAPDU isoCmd = (GISOCommandAPDU) command;
			return isoCmd.getHeader();
		} else {
			result[0] = cmdBytes[0];
			result[1] = cmdBytes[1];
			result[2] = cmdBytes[2];
			result[3] = cmdBytes[3];
			return result;
		}
	}

	/**
	 * The case comes from the subtype or from length-based detection; a null case raises
	 * IllegalArgumentException before the two-argument overload runs.
	 */
	public static Integer getLC(CommandAPDU command)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		CommandCaseEnum commandCase = null;
		if (GISOCommandAPDU.class.isInstance(command)) {
			commandCase = ((GISOCommandAPDU) command).getCommandCase();
		} else {
			commandCase = getCommandCase(command);
		}
		if (commandCase == null)
			throw new IllegalArgumentException("wrong coded APDU");
		return getLC(command, commandCase);
	}

	/**
	 * checkSimpleCommandAndCommandCase re-detects the case, so passing a case that does not match
	 * the bytes raises IllegalArgumentException instead of misreading the Lc field.
	 */
	public static Integer getLC(CommandAPDU command, CommandCaseEnum commandCase) {
		checkSimpleCommandAndCommandCase(command, commandCase);
		byte[] lcBytes = getLCBytes(command, commandCase);
		// Reference comparison is intended: getLCBytes returns the shared empty constant itself
		// when the case carries no data, so this test detects cases without data.
		if (lcBytes == Constants.EMPTY_PRIMITIVE_BYTE_ARRAY)
			return NO_LC;
		// Signum 1 makes the Lc bytes an unsigned big-endian number, so a short Lc byte of 0x80
		// yields 128, not -128.
		return new BigInteger(1, lcBytes).intValue();
	}

	/*
	 * CommandAPDU
	 */
	/**
	 * Hilfsfunktion zur Ermittlung der LC-Bytes von
	 * {@link opencard.core.terminal.CommandAPDU}.
	 * 
	 * @param command
	 *            CommandAPDU
	 * @param commandCase
	 *            CommandCaseEnum
	 * @return <code>EMPTY_PRIMITIVE_BYTE_ARRAY</code> falls das CmdAPDU keine
	 *         Data enthält, sonst die LC-Bytes.
	 */
	public static byte[] getLCBytes(CommandAPDU command,
			CommandCaseEnum commandCase) {
		// Lc starts directly after the header at INDEX_LC_LE and spans getByteCountLC bytes, so
		// the extended form is read with all its bytes in the same loop.
		checkSimpleCommandAndCommandCase(command, commandCase);
		if (!commandCase.isCommandDataPresent())
			return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
		Integer lcByteCount = commandCase.getByteCountLC();
		byte[] lcBytes = new byte[lcByteCount.intValue()];
		for (int i = 0; i < lcBytes.length; i++) {
			lcBytes[i] = (byte) command.getByte(INDEX_LC_LE + i);
		}
		return lcBytes;
	}

	/**
	 * Hilfsfunktion zum Ermitteln der LE als Integer.
	 * 
	 * @param command
	 *            the command
	 * @param commandCase
	 *            the command case
	 * @return LE als Integer
	 */
	public static Integer getLE(CommandAPDU command,
			CommandCaseEnum commandCase) {
		// Le is decoded as an unsigned big-endian value from the trailing bytes found by
		// getLEBytes; reference equality with the empty constant marks cases without Le.
		byte[] leBytes = getLEBytes(command, commandCase);
		if (leBytes == Constants.EMPTY_PRIMITIVE_BYTE_ARRAY)
			return NO_LE;
		return new BigInteger(1, leBytes).intValue();
	}

	/**
	 * Hilfsfunktion zum Ermittel des LE-Anteils als Byte-Array.
	 * 
	 * @param command
	 *            the command
	 * @param commandCase
	 *            the command case
	 * @return the LE bytes as byte-array
	 */
	public static byte[] getLEBytes(CommandAPDU command,
			CommandCaseEnum commandCase) {
		// Le is always the last field of an APDU, so its bytes are read backwards from the current
		// length rather than forwards past Lc and data.
		checkSimpleCommandAndCommandCase(command, commandCase);
		if (!commandCase.isLEPresent())
			return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
		Integer leByteCount = commandCase.getByteCountLE();
		byte[] leBytes = new byte[leByteCount.intValue()];
		int commandLength = command.getLength();
		for (int i = 0; i < leBytes.length; i++) {
			// With getByteCountLE 1 and an APDU of length 22, the single Le byte is read from
			// index 22 - 1 + 0 = 21.
			leBytes[i] = (byte) command.getByte(commandLength - leByteCount.intValue() + i);
		}
		return leBytes;
	}

	/**
	 * The case is detected from the bytes alone; the two-argument form below instead validates the
	 * bytes against a case the caller supplies.
	 */
	public static Integer getLC(byte[] cmdBytes)
			throws IllegalArgumentException {
		if (cmdBytes == null)
			throw new IllegalArgumentException("bytes not permitted as null");
		CommandAPDU command = new CommandAPDU(cmdBytes);
		CommandCaseEnum commandCase = getCommandCase(command);
		if (commandCase == null)
			throw new IllegalArgumentException(
					"wrong coded APDU, no matching command case found");
		return getLC(command, commandCase);
	}

	public static Integer getLC(byte[] cmdBytes, CommandCaseEnum commandCase)
			throws IllegalArgumentException {
		checkSimpleCommandBytesAndCommandCase(cmdBytes, commandCase);
		CommandAPDU command = new CommandAPDU(cmdBytes);
		return getLC(command, commandCase);
	}

	/**
	 * Return the lC bytes for a CommandAPDU.
	 * 
	 * @param command
	 *            {@link opencard.core.terminal.CommandAPDU}
	 * @return byte-array for LC if LC is present,
	 *         <code>EMPTY_PRIMITIVE_BYTE_ARRAY</code> for cases with no data.
	 * @throws IllegalArgumentException
	 *             due to incorrect coded APDU
	 */
	public static byte[] getLCBytes(CommandAPDU command)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		CommandCaseEnum commandCase = getCommandCase(command);
		if (commandCase == null)
			throw new IllegalArgumentException(
					"command not permitted, no matching command case found");
		return getLCBytes(command, commandCase);
	}

	/**
	 * Return the lC bytes for a byte array presentation of a CommandAPDU.
	 * 
	 * @param cmdBytes
	 *            byte-array
	 * @return byte-array for LC if LC is present,
	 *         <code>EMPTY_PRIMITIVE_BYTE_ARRAY</code> for cases with no data.
	 * @throws IllegalArgumentException
	 *             due to incorrect coded byte-array command
	 */
	public static byte[] getLCBytes(byte[] cmdBytes)
			throws IllegalArgumentException {
		if (cmdBytes == null)
			throw new IllegalArgumentException(
					"command bytes not permitted as null");
		CommandAPDU command = new CommandAPDU(cmdBytes);
		CommandCaseEnum commandCase = getCommandCase(command);
		if (commandCase == null)
			throw new IllegalArgumentException(
					"wrond coded APDU, no matching command case found");
		return getLCBytes(command, commandCase);
	}

	public static byte[] getLCBytes(byte[] cmdBytes,
			CommandCaseEnum commandCase) throws IllegalArgumentException {
		checkSimpleCommandBytesAndCommandCase(cmdBytes, commandCase);
		return getLCBytes(new CommandAPDU(cmdBytes), commandCase);
	}

	/**
	 * A null command is rejected inside getCommandCase, and a length that fits no case raises
	 * IllegalArgumentException there too.
	 */
	public static byte[] getData(CommandAPDU command)
			throws IllegalArgumentException {
		CommandCaseEnum commandCase = getCommandCase(command);
		if (commandCase == null)
			throw new IllegalArgumentException(
					"wrong coded APDU, no matching command case found");
		return getData(command, commandCase);
	}

	public static byte[] getData(CommandAPDU command,
			CommandCaseEnum commandCase) throws IllegalArgumentException {
		// Cases without command data return the empty constant, before any Lc parsing is
		// attempted.
		checkSimpleCommandAndCommandCase(command, commandCase);
		if (!commandCase.isCommandDataPresent())
			return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
		Integer lc = getLC(command, commandCase);
		Integer lcByteCount = commandCase.getByteCountLC();
		byte[] dataBytes = null;
		if (GISOCommandAPDU.class.isInstance(command)) {
			dataBytes = ((GISOCommandAPDU) command).getData();
		} else {
			// Data begins after the header and the Lc field. For a short Lc of 16 with a one-byte
			// Lc field, the range starts at COUNT_HEADER + 1 and ends at COUNT_HEADER + 17.
			int beginIndex = COUNT_HEADER + lcByteCount.intValue();
			int endIndex = beginIndex + lc.intValue();
			dataBytes = ByteUtil.subbytes(command.getBytes(), beginIndex, endIndex);
		}
		return dataBytes;
	}

	public static byte[] getData(byte[] cmdBytes)
			throws IllegalArgumentException {
		if (cmdBytes == null)
			throw new IllegalArgumentException("bytes not permitted as null");
		return getData(new CommandAPDU(cmdBytes));
	}

	public static byte[] getData(byte[] cmdBytes, CommandCaseEnum commandCase)
			throws IllegalArgumentException {
		checkSimpleCommandBytesAndCommandCase(cmdBytes, commandCase);
		return getData(new CommandAPDU(cmdBytes), commandCase);
	}
	
	/**
	 * A non-null extended flag must agree with commandCase.isExtended(), otherwise
	 * IllegalArgumentException; a null flag takes its value from the case, and extraction then
	 * proceeds as in getData(cmdBytes, commandCase).
	 */
	public static byte[] getData(byte[] cmdBytes, CommandCaseEnum commandCase, Boolean extended)
			throws IllegalArgumentException {
		checkSimpleCommandBytesAndCommandCase(cmdBytes, commandCase);
		if(extended == null)
			extended = commandCase.isExtended();
		else if(commandCase.isExtended() != extended)
			throw new IllegalArgumentException("inconsistent arguments - case of command and format different");
		return getData(new CommandAPDU(cmdBytes), commandCase);
	}

	/**
	 * Determine the LE field for a command APDU. If the L<sub>e</sub> field is
	 * omitted, the <code>NO_LE</code> constant is returned.
	 * 
	 * @return present value of the L<sub>e</sub> field.<code>NO_LE</code> if
	 *         the field is omitted.
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public static Integer getLE(CommandAPDU command)
			throws IllegalArgumentException {
		// Unlike getLE(command, commandCase), this overload finds Le by walking forward past the
		// header, the Lc field and the data instead of reading from the end of the APDU.
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		CommandCaseEnum commandCase;
		if (GISOCommandAPDU.class.isInstance(command))
			commandCase = ((GISOCommandAPDU) command).getCommandCase();
		else
			commandCase = getCommandCase(command);

		if (commandCase == null)
			throw new IllegalArgumentException("wrong coded APDU");
		if (!commandCase.isLEPresent())
			return NO_LE;
		// Cases without command data report NO_LC as their Lc width, so Le then follows the header
		// directly; otherwise the offset is the Lc field width plus the decoded data length.
		Integer leByteCount = commandCase.getByteCountLE();
		Integer lcByteCount = commandCase.getByteCountLC();
		if (lcByteCount == NO_LC)
			lcByteCount = Constants.INTEGER_ZERO;
		else {
			Integer lc = getLC(command, commandCase);
			lcByteCount = lcByteCount + lc;
		}
		byte[] leBytes = new byte[leByteCount.intValue()];
		for (int i = 0; i < leBytes.length; i++) {
			// For a short case 4 with a one-byte Lc field and Lc 16, the Le byte sits at
			// COUNT_HEADER + 17.
			leBytes[i] = (byte) command.getByte(COUNT_HEADER + lcByteCount.intValue() + i);
		}
		return new BigInteger(1, leBytes).intValue();
	}

	/**
	 * Determine the LE field for a byte array representation of a command APDU.
	 * If the L<sub>e</sub> field is omitted, the <code>NO_LE</code> constant is
	 * returned.
	 * 
	 * @return present value of the L<sub>e</sub> field.<code>NO_LE</code> if
	 *         the field is omitted.
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public static Integer getLE(byte[] cmdBytes) throws IllegalArgumentException {
		if (cmdBytes == null)
			throw new IllegalArgumentException("bytes not permitted as null");
		CommandAPDU command = new CommandAPDU(cmdBytes);
		CommandCaseEnum commandCase = getCommandCase(command);
		if (commandCase == null)
			throw new IllegalArgumentException(
					"wrong coded APDU, no matching command case found");
		return getLE(command, commandCase);
	}

	/**
	 * Determine the LE field for a byte array representation of a command APDU.
	 * against the given command case. If the L<sub>e</sub> field is omitted, the
	 * <code>NO_LE</code> constant is returned.
	 * 
	 * @param cmdBytes
	 *            the cmd bytes as byte-array
	 * @param commandCase
	 *            the command case
	 * @return present value of the L<sub>e</sub> field.<code>NO_LE</code> if
	 *         the field is omitted.
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public static Integer getLE(byte[] cmdBytes, CommandCaseEnum commandCase)
			throws IllegalArgumentException {
		checkSimpleCommandBytesAndCommandCase(cmdBytes, commandCase);
		return getLE(new CommandAPDU(cmdBytes), commandCase);
	}

	/**
	 * Return the lE bytes for a
	 * {@link opencard.core.terminal.CommandAPDU}.
	 * 
	 * @param command
	 *            the command APDU
	 * @return byte-array for LE.
	 * @throws IllegalArgumentException
	 *             due to non permitted parameter defined
	 */
	public static byte[] getLEBytes(CommandAPDU command)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");

		CommandCaseEnum commandCase = getCommandCase(command);

		if (commandCase == null)
			throw new IllegalArgumentException(
					"wrong coded APDU, no matching command case found");

		return getLEBytes(command, commandCase);
	}

	/**
	 * Return the lE bytes for a byte-array that represents a command APDU.
	 * 
	 * @param cmdBytes
	 *            the command APDU as byte-array
	 * @return byte-array for LE
	 * @throws IllegalArgumentException
	 *             due to non permitted parameter defined
	 */
	public static byte[] getLEBytes(byte[] cmdBytes)
			throws IllegalArgumentException {
		if (cmdBytes == null)
			throw new IllegalArgumentException("bytes not permitted as null");
		// getCommandCase returns null for input shorter than a header; the null case is then
		// rejected by the validation in the two-argument overload.
		CommandCaseEnum isoCase = getCommandCase(cmdBytes);
		return getLEBytes(cmdBytes, isoCase);
	}

	/**
	 * Return the lE bytes for a byte-array that represents a command APDU.
	 * 
	 * @param cmdBytes
	 *            the command APDU as byte-array
	 * @param commandCase
	 *            case of command APDU
	 * @return byte-array for LE
	 * @throws IllegalArgumentException
	 *             due to non permitted parameter defined
	 */
	public static byte[] getLEBytes(byte[] cmdBytes, CommandCaseEnum commandCase)
			throws IllegalArgumentException {
		checkSimpleCommandBytesAndCommandCase(cmdBytes, commandCase);
		byte[] result = null;
		// Le is re-encoded from its decoded value rather than copied, so the result follows
		// createLEBytes' encoding for the case. Any ISO case number other than the four constants
		// falls to the default branch and yields null.
		switch (commandCase.getISOCase()) {
		case CASE_1: // no Le is available
		case CASE_3:
			result = Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
			break;
		case CASE_2: // Le is available
		case CASE_4: // Le is available
		{
			// isExtended checks the bytes against the case again, and getLE decodes the present
			// value, before createLEBytes builds the byte form.
			boolean extendedLength = isExtended(cmdBytes, commandCase);
			int length = getLE(cmdBytes, commandCase);
			result = createLEBytes(extendedLength, length, commandCase);
			break;
		}
		default:
			break;
		}

		return result;
	}

	/**
	 * Subtypes answer from their own state; plain APDUs are classified purely from length and the
	 * Lc/Le bytes.
	 */
	public static CommandCaseEnum getCommandCase(CommandAPDU command)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		if (GISOCommandAPDU.class.isInstance(command))
			return ((GISOCommandAPDU) command).getCommandCase();
		return getCommandCaseInt(command);
	}

	/**
	 * Detection order matters: bare header, then the five-byte short case 2, then the seven-byte
	 * extended case 2, and only then the length-dependent case 3/4 checks.
	 */
	private static CommandCaseEnum getCommandCaseInt(CommandAPDU command)
			throws IllegalArgumentException {
		int length = command.getLength();
		// Too short to hold CLA, INS, P1 and P2; null is returned instead of an exception, and
		// callers turn it into IllegalArgumentException.
		if (length < COUNT_HEADER)
			return null;
		if (length == COUNT_HEADER)
			return CommandCaseEnum.CASE1;
		// Any five-byte APDU is short case 2, whatever the fifth byte holds, because the only byte
		// after the header must be Le.
		if (length == 5)
			return CommandCaseEnum.CASE2_SHORT;
		// The first byte after the header is either a short Lc/Le or, when zero, the marker that
		// opens an extended length field.
		int /* byte */intIndexLcLe = command.getByte(INDEX_LC_LE);
		if (length == 7 && intIndexLcLe == 0)
			return CommandCaseEnum.CASE2_EXTENDED;
		// A zero marker byte with more than five bytes means extended lengths; the length bytes
		// are decoded unsigned, and the leading zero adds nothing to the value.
		if (intIndexLcLe == 0 && length > 5) {
			byte[] lengthBytes = new byte[COUNT_EXTENDED];
			for (int i = 0; i < lengthBytes.length; i++) {
				lengthBytes[i] = (byte) command.getByte(INDEX_LC_LE + i);
			}
			int dataLength = new BigInteger(1, lengthBytes).intValue();
			// If the length bytes decode to 256, a total length of 263 is extended case 3 and 265
			// (7 + 256 + 3 - 1) is extended case 4 with a two-byte Le.
			if (length == 7 + dataLength)
				return CommandCaseEnum.CASE3_EXTENDED;
			if (length == 7 + dataLength + 3 - 1)
				return CommandCaseEnum.CASE4_EXTENDED;
		} else if (intIndexLcLe != 0 && length > 5) {
			// A non-zero first byte is a short Lc N. With N = 16, a length of 21 is short case 3
			// and 22 is short case 4 with one Le byte.
			if (length == 5 + intIndexLcLe)
				return CommandCaseEnum.CASE3_SHORT;
			if (length == 5 + intIndexLcLe + 1)
				return CommandCaseEnum.CASE4_SHORT;
		}
		// Any length that matches none of the patterns, such as a marker byte that disagrees with
		// the total length, is rejected as malformed.
		throw new IllegalArgumentException("wrong coded APDU");
	}

	public static CommandCaseEnum getCommandCase(byte[] cmdBytes)
			throws IllegalArgumentException {
		if (cmdBytes == null)
			throw new IllegalArgumentException(
					"command bytes not permitted as null");
		return getCommandCase(new CommandAPDU(cmdBytes));
	}

	public static boolean isExtended(CommandAPDU command)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		CommandCaseEnum commandCase = getCommandCase(command);
		if (commandCase == null)
			throw new IllegalArgumentException(
					"wrong coded APDU, no matchin command case found");
		return isExtended(command, commandCase);
	}

	public static boolean isExtended(CommandAPDU command,
			CommandCaseEnum commandCase) throws IllegalArgumentException {
		// The case must match what detection finds in the command; the answer then comes from the
		// enum alone, not from the bytes.
		checkSimpleCommandAndCommandCase(command, commandCase);
		return commandCase.isExtended();
	}

	public static boolean isExtended(byte[] cmdBytes)
			throws IllegalArgumentException {
		if (cmdBytes == null)
			throw new IllegalArgumentException(
					"command bytes not permitted as null");
		// Input shorter than a header is rejected here, while getCommandCase(byte[]) would return
		// null for it.
		if (cmdBytes.length < COUNT_HEADER)
			throw new IllegalArgumentException(
					"command bytes only as byte-array of 4 bytes permitted only");
		return isExtended(new CommandAPDU(cmdBytes));
	}

	public static boolean isExtended(byte[] cmdBytes,
			CommandCaseEnum commandCase) throws IllegalArgumentException {
		checkSimpleCommandBytesAndCommandCase(cmdBytes, commandCase);
		return isExtended(new CommandAPDU(cmdBytes), commandCase);
	}

	/**
	 * Shared guard for the overloads that take a CommandAPDU and a case; it also rejects a null
	 * command, via getCommandCase.
	 */
	private static void checkSimpleCommandAndCommandCase(CommandAPDU command,
			CommandCaseEnum commandCase) throws IllegalArgumentException {

		if (commandCase == null)
			throw new IllegalArgumentException(
					"command case not permitted as null");
		// The enum constants are compared by identity, so a short case passed for an extended APDU
		// (or the reverse) is rejected.
		CommandCaseEnum cce = getCommandCase(command);
		if (cce != commandCase)
			throw new IllegalArgumentException(
					"command case of command not permitted to be different to command case");
	}

	/**
	 * Checks run from cheapest to most specific: nulls, header length, the case's length bounds,
	 * the extended marker, and finally an exact length computed from the Lc and Le fields.
	 */
	private static void checkSimpleCommandBytesAndCommandCase(byte[] cmdBytes,
			CommandCaseEnum commandCase) throws IllegalArgumentException {
		if (cmdBytes == null)
			throw new IllegalArgumentException(
					"command bytes not permitted as null");
		if (commandCase == null)
			throw new IllegalArgumentException(
					"command case not permitted as null");
		if (cmdBytes.length < COUNT_HEADER)
			throw new IllegalArgumentException(
					"command bytes only as byte-array of 4 bytes permitted only");
		if (cmdBytes.length < commandCase.getMinimumLength())
			throw new IllegalArgumentException(
					"inconsistent bytes and case - count of bytes less than minimum of case: "
							+ commandCase + " - "
							+ commandCase.getMinimumLength());
		if (cmdBytes.length > commandCase.getMaximumLength())
			throw new IllegalArgumentException(
					"inconsistent bytes and case - count of bytes greater less than maximum of case: "
							+ commandCase + " - "
							+ commandCase.getMaximumLength());
		// Every extended case must carry EXTENDED_FILL_BYTE right after the header, which is how
		// detection tells extended from short.
		if (commandCase.isExtended() && cmdBytes[INDEX_LC_LE] != EXTENDED_FILL_BYTE)
			throw new IllegalArgumentException(
					"first byte for LC/LE extended not permitted: 0");
		int lc = 0;
		int le = 0;
		// lc collects the Lc field width plus the data length, so that the total below counts
		// every byte after the header.
		if (commandCase.isCommandDataPresent()) {
			// A short Lc is the single byte at offset 4; one is added for the Lc byte itself, so
			// Lc 16 gives 17.
			if (commandCase.isShort()) {
				byte[] lcb = ByteUtil.subbytes(cmdBytes, 4, 5);
				lc = new BigInteger(1, lcb).intValue();
				lc++;
			} else {
				// An extended Lc is decoded from offsets 4 up to 7, fill byte included, and
				// COUNT_EXTENDED is added for the width of the field.
				byte[] lcb = ByteUtil.subbytes(cmdBytes, 4, 7);
				lc = new BigInteger(1, lcb).intValue();
				lc = lc + COUNT_EXTENDED;
			}
		}
		// An extended Le is COUNT_EXTENDED_LE_CASE4 bytes when Lc is present and COUNT_EXTENDED
		// bytes when it is not, matching how createLEBytes sizes it.
		if (commandCase.isLEPresent()) {
			if (commandCase.isShort())
				le = COUNT_SHORT;
			else
				le = commandCase.isCommandDataPresent() ? COUNT_EXTENDED_LE_CASE4 : COUNT_EXTENDED;
		}
		// For a short case 4 with Lc 16, the array must be exactly COUNT_HEADER + 17 + COUNT_SHORT
		// bytes long.
		if (cmdBytes.length != COUNT_HEADER + lc + le)
			throw new IllegalArgumentException(
					"incorrect count of bytes for command according to command case - lc/le fault");
	}

	/*
	 * CLA
	 */
	/**
	 * Sets the class.
	 * 
	 * @param command
	 *            the command
	 * @param cla
	 *            the new cla
	 * @return the command apdu
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public static CommandAPDU changeCLA(CommandAPDU command, byte cla)
			throws IllegalArgumentException {
		// Subtypes are updated through their own setter; a plain APDU is either given its first
		// byte or has index 0 overwritten.
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		if (GISOCommandAPDU.class.isInstance(command)) {
			((GISOCommandAPDU) command).setCLA(cla);
		} else {
			if (command.getBuffer().length < 1)
				throw new IllegalArgumentException(
						"buffer of command too small");
			// An empty APDU is filled by appending, so building a header byte by byte works from
			// an empty CommandAPDU.
			if (command.getLength() == 0)
				command.append(cla);
			else if (command.getLength() > 0)
				command.setByte(INDEX_CLA, cla);
		}
		return command;
	}

	/*
	 * INS
	 */
	/**
	 * Sets the ins.
	 * 
	 * @param command
	 *            the command
	 * @param ins
	 *            the new ins
	 * @return the command apdu
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public static CommandAPDU changeINS(CommandAPDU command, byte ins)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		if (GISOCommandAPDU.class.isInstance(command)) {
			((GISOCommandAPDU) command).setINS(ins);
		} else {
			if (command.getBuffer().length < 2)
				throw new IllegalArgumentException(
						"buffer of command too small");
			// Appending requires exactly the preceding header bytes to be present; an empty APDU
			// is refused, so CLA has to be set before INS.
			if (command.getLength() == 1)
				command.append(ins);
			else if (command.getLength() > 1)
				command.setByte(INDEX_INS, ins);
			else
				throw new IllegalArgumentException(
						"content of command not filled correct");
		}
		return command;
	}

	/*
	 * P1
	 */
	/**
	 * Sets the p1.
	 * 
	 * @param command
	 *            the command
	 * @param p1
	 *            the new p1
	 * @return the command apdu
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public static CommandAPDU changeP1(CommandAPDU command, byte p1)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		if (GISOCommandAPDU.class.isInstance(command)) {
			((GISOCommandAPDU) command).setP1(p1);
		} else {
			if (command.getBuffer().length < 3)
				throw new IllegalArgumentException(
						"buffer of command too small");
			// P1 is appended only after CLA and INS are present; shorter content raises
			// IllegalArgumentException.
			if (command.getLength() == 2)
				command.append(p1);
			else if (command.getLength() > 2)
				command.setByte(INDEX_P1, p1);
			else
				throw new IllegalArgumentException(
						"content of command not filled correct");
		}
		return command;
	}

	/*
	 * P2
	 */
	/**
	 * Sets the p2.
	 * 
	 * @param command
	 *            the command
	 * @param p2
	 *            the new p2
	 * @return the command apdu
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public static CommandAPDU changeP2(CommandAPDU command, byte p2)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		if (GISOCommandAPDU.class.isInstance(command)) {
			((GISOCommandAPDU) command).setP2(p2);
		} else {
			if (command.getBuffer().length < 4)
				throw new IllegalArgumentException(
						"buffer of command too small");
			// P2 is appended when exactly CLA, INS and P1 are present and overwritten once the
			// header is complete.
			if (command.getLength() == 3)
				command.append(p2);
			else if (command.getLength() > 3)
				command.setByte(INDEX_P2, p2);
		}
		return command;
	}

	/**
	 * Sets the le value. The <code>NO_LE</code> value removes an existing
	 * L<sub>e</sub> field.
	 * 
	 * @param command
	 *            the command
	 * @param le
	 *            Le field value. Only values greater equal 0 and less equal
	 *            65536 permitted.
	 * @return the command apdu
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public static CommandAPDU changeLE(CommandAPDU command, Integer le)
			throws IllegalArgumentException {
		if (command == null)
			throw new IllegalArgumentException(
					"command not permitted as null");
		// le may be null; only negative values and values above EXTENDED_MAX_LE are rejected here.
		if (le != null && le.intValue() < 0)
			throw new IllegalArgumentException(
					"le not permitted as negative value");
		if (le != null && le.intValue() > EXTENDED_MAX_LE)
			throw new IllegalArgumentException(
					"le not permitted as value greater maximum: 65536");
		if (GISOCommandAPDU.class.isInstance(command)) {
			((GISOCommandAPDU) command).setLE(le);
			return command;
		}
		// The case is taken from the current bytes because adding, removing or resizing Le can
		// change the case and the layout.
		CommandCaseEnum currentCommandCase = getCommandCase(command);
		if (currentCommandCase == null)
			throw new IllegalArgumentException(
					"wrong coded APDU, no matching command case found");
		// If the requested value already matches the stored Le, the same object is returned
		// untouched.
		if (getLE(command, currentCommandCase) == le)
			return command;

		int newLength = 0;
		CommandCaseEnum newCommandCase = currentCommandCase;
		// Adding Le turns case 1 into case 2 and case 3 into case 4; an already extended case 3
		// stays extended because its Lc field is extended.
		if (!currentCommandCase.isLEPresent()
				&& le != GISOCommandConstants.NO_LE) {
			if (currentCommandCase == CommandCaseEnum.CASE1) {
				if (le.intValue() <= SHORT_MAX_LE)
					newCommandCase = CommandCaseEnum.CASE2_SHORT;
				else
					newCommandCase = CommandCaseEnum.CASE2_EXTENDED;
			} else if (currentCommandCase.getISOCase() == CASE_3) {
				// For example, a short case 3 given le 300 (above SHORT_MAX_LE) becomes extended
				// case 4, so its Lc must be rewritten in extended form below.
				if (currentCommandCase.isExtended() || le.intValue() > SHORT_MAX_LE)
					newCommandCase = CommandCaseEnum.CASE4_EXTENDED;
				else
					newCommandCase = CommandCaseEnum.CASE4_SHORT;
			}
		} else if (currentCommandCase.isLEPresent()
				&& le == GISOCommandConstants.NO_LE) {
			// Removing Le only shortens the length by the Le width; the bytes before it already
			// form the matching case without Le.
			command.setLength(command.getLength()
					- currentCommandCase.getByteCountLE().intValue());
			return command;
		} else if (currentCommandCase.isLEPresent()
				&& le != GISOCommandConstants.NO_LE) {
			// && binds tighter than ||: an extended case 4 stays extended even for a small le,
			// while an extended case 2 with a small le shrinks to short case 2.
			if (currentCommandCase.isExtended()
					&& currentCommandCase.getISOCase() == CASE_4
					|| le.intValue() > SHORT_MAX_LE) {
				if (currentCommandCase.isCommandDataPresent() == false)
					newCommandCase = CommandCaseEnum.CASE2_EXTENDED;
				else
					newCommandCase = CommandCaseEnum.CASE4_EXTENDED;
			} else if (le.intValue() <= SHORT_MAX_LE) {
				if (currentCommandCase.isCommandDataPresent() == false)
					newCommandCase = CommandCaseEnum.CASE2_SHORT;
				else
					newCommandCase = CommandCaseEnum.CASE4_SHORT;
			}
		}
		// The Le offset is computed for the new case: the header, then the new Lc width, then the
		// current data length.
		int leIndex = COUNT_HEADER;
		if (newCommandCase.isCommandDataPresent()) {
			leIndex = leIndex + newCommandCase.getByteCountLC().intValue();
			leIndex = leIndex + getLC(command, currentCommandCase).intValue();
		}
		// The new length ends just after the Le field; createLEBytes then validates le against the
		// new case's maximum.
		newLength = leIndex + newCommandCase.getByteCountLE().intValue();
		byte[] leBytes = createLEBytes(newCommandCase.isExtended(), le,
				newCommandCase);
		// When the new length does not fit the existing buffer, a new APDU is built and returned,
		// and the original is left as it was, so callers must use the return value.
		if (newLength > command.getBuffer().length) {
			// The capacity of the new APDU is the current byte count plus the current length plus
			// 6, which leaves room for the wider extended fields.
			CommandAPDU newCommandAPDU = new CommandAPDU(command.getBytes().length + 6
					+ command.getLength());
			byte[] buffer = newCommandAPDU.getBuffer();
			// The data is fetched with the current case before Lc is re-encoded for the new case,
			// so a short Lc can become an extended one.
			byte[] data = getData(command, currentCommandCase);
			byte[] lcBytes = (data.length > 0) ? createLCBytes(
					newCommandCase.isExtended(), data.length)
					: Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
			System.arraycopy(command.getBuffer(), 0, buffer, 0, COUNT_HEADER);
			if (data.length > 0) {
				System.arraycopy(lcBytes, 0, buffer, INDEX_LC_LE, lcBytes.length);
				System.arraycopy(data, 0, buffer, COUNT_HEADER + lcBytes.length,
						data.length);
			}
			System.arraycopy(leBytes, 0, buffer, leIndex, leBytes.length);
			newCommandAPDU.setLength(newLength);
			return newCommandAPDU;
		} else {
			// Same case: only the Le bytes at their existing offset are overwritten, and the
			// length stays the same.
			if (currentCommandCase == newCommandCase) {
				for (int i = 0; i < leBytes.length; i++) {
					command.setByte(leIndex + i, leBytes[i]);
				}
			} else if (newCommandCase.isShort()) {
				// A switch to a short case keeps the header, Lc and data at their offsets, so only
				// the length grows and Le is written at its end.
				byte[] buffer = command.getBuffer();
				command.setLength(newLength);
				System.arraycopy(leBytes, 0, buffer, leIndex, leBytes.length);
			} else {
				byte[] buffer = command.getBuffer();
				// Going to an extended case changes the Lc width and moves the data, so the data
				// is read first and then rewritten after the new extended Lc.
				byte[] data = getData(command, currentCommandCase);
				if (data.length > 0) {
					byte[] lcBytes = createLCBytes(newCommandCase.isExtended(),
							data.length);
					System.arraycopy(lcBytes, 0, buffer, INDEX_LC_LE, lcBytes.length);
					System.arraycopy(data, 0, buffer, COUNT_HEADER + lcBytes.length,
							data.length);
				}
				command.setLength(newLength);
				System.arraycopy(leBytes, 0, buffer, leIndex, leBytes.length);
			}
		}
		return command;
	}

	/**
	 * Create the lC bytes.
	 * 
	 * @param extended
	 *            the extended length
	 * @param dataLength
	 *            the data length
	 * @return the byte[]
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public static byte[] createLCBytes(boolean extended, int dataLength)
			throws IllegalArgumentException {
		// The accepted range is MIN_LC to EXTENDED_MAX_LC. A non-extended length below 256 fits in
		// one byte, e.g. 16 gives {0x10}.
		if (dataLength < MIN_LC)
			throw new IllegalArgumentException(
					"length of data too small, value greater equals 1 permitted only");
		if (dataLength > EXTENDED_MAX_LC)
			throw new IllegalArgumentException(
					"length of data too small, value less  equals 65535 permitted only");
		byte[] result = null;
		if (extended == false && dataLength < 256) {
			result = new byte[1];
			result[0] = (byte) dataLength;
		} else {
			// Extended Lc is COUNT_EXTENDED bytes with the value right-aligned and zero-padded in
			// front; a short request of 256 or more also ends up here.
			int byteCount = COUNT_EXTENDED; // for all cases extended => 2 byte + 0 byte
			result = new byte[byteCount];
			// toByteArray gives a minimal signed form, e.g. 300 becomes 01 2C, which is copied
			// into the last two positions of the field.
			byte[] valueBytes = BigInteger.valueOf(dataLength).toByteArray();
			System.arraycopy(valueBytes, 0, result, byteCount - valueBytes.length, valueBytes.length);
		}
		return result;
	}

	public static byte[] createLEBytes(boolean extendedLength, int le,
			CommandCaseEnum isoCase) throws IllegalArgumentException {
		// Cases 1 and 3 carry no Le and are refused, as is a flag that disagrees with the case or
		// a value outside MIN_LE to the case's getMaximumLE.
		if (isoCase == null)
			throw new IllegalArgumentException("iso case not permitted as null");
		if (isoCase == CommandCaseEnum.CASE1
				|| isoCase == CommandCaseEnum.CASE3_SHORT
				|| isoCase == CommandCaseEnum.CASE3_EXTENDED)
			throw new IllegalArgumentException(
					"creating LE bytes only possible for cases with present LE");
		if (extendedLength != isoCase.isExtended())
			throw new IllegalArgumentException("extended and case inconsistent");
		if (le < MIN_LE)
			throw new IllegalArgumentException("LE less minimum 0 not permitted");
		if (le > isoCase.getMaximumLE())
			throw new IllegalArgumentException("LE greater maximum "
					+ isoCase.getMaximumLE() + " not permitted");

		byte[] result = null;
		// A short Le is one byte holding the value narrowed to byte.
		if (!extendedLength && le <= SHORT_MAX_LE) {
			result = new byte[1];
			result[0] = (byte) le;
		} else {
			// Extended Le is COUNT_EXTENDED bytes for case 2 and COUNT_EXTENDED_LE_CASE4 bytes for
			// case 4.
			int byteCount = COUNT_EXTENDED; // extended Le: 3 bytes, 2 bytes when Lc is present
			switch (isoCase.getISOCase()) {
			case CASE_4: // Lc present, no leading 0 byte
				byteCount = COUNT_EXTENDED_LE_CASE4;
				break;
			case CASE_2:
			default:
				break;
			}
			result = new byte[byteCount];
			byte[] valueBytes = BigInteger.valueOf(le).toByteArray();
			// toByteArray may add a leading sign byte, as 40000 gives 00 9C 40; for a two-byte
			// field that first byte is dropped, leaving 9C 40.
			if (byteCount == 2 && valueBytes.length > 2) {
				result = ByteUtil.subbytes(valueBytes, 1);
			} else {
				System.arraycopy(valueBytes, 0, result, byteCount - valueBytes.length, valueBytes.length);
				// Case 2 forces the first byte to zero, the extended marker; 65536 encodes as 01
				// 00 00 and ends up as 00 00 00.
				if (isoCase.getISOCase() == CASE_2)
					result[0] = 0;
			}
		}

		return result;
	}

	/**
	 * Calculate needed size of byte-array for command APDU based on the given
	 * values. Calculation is based on a CommandData in element 5 (0x05) and a
	 * correctly parameterised or detected header.
	 */
	public static int getMaximumSize(byte[] data, Integer le)
			throws IllegalArgumentException {
		// Estimates the buffer size an APDU needs from its data and le. Both sizes are bounded
		// first, using the same limits as createLCBytes and changeLE.
		if (data != null && data.length > EXTENDED_MAX_LC)
			throw new IllegalArgumentException(
					"data-array exceeds maximum value: 65535");
		if (le != null && le.intValue() > EXTENDED_MAX_LE)
			throw new IllegalArgumentException(
					"LE exceeds maximum value: 65536");
		int result = COUNT_HEADER;
		if (data != null && data.length > 0) {
			// Data adds 2 + 1 bytes for an extended Lc plus the data itself; a non-null le takes
			// one byte back because case 4 Le needs no fill byte.
			result = result + 2 + 1;
			result = result + data.length;
			if (le != null)
				result -= 1;
		}
		// Any le other than NO_LE adds 2 + 1 bytes. For 10 data bytes and le 256 the result is
		// COUNT_HEADER + 3 + 10 - 1 + 3 = COUNT_HEADER + 15.
		if (le != GISOCommandConstants.NO_LE)
			result = result + 2 + 1;

		return result;
	}

}
