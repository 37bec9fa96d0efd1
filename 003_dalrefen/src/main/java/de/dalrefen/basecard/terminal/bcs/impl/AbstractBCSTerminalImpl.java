package de.dalrefen.basecard.terminal.bcs.impl;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.impl.CommandImpl;
import de.dalrefen.basecard.impl.ResponseImpl;
import de.dalrefen.basecard.terminal.BTerminalException;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.ListUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Base of the CT-BCS terminals (CT-API readers): sends card commands to a card slot of the reader
 * and builds and checks the CT-BCS commands (class 0x20) for the reader itself.
 * 
 * @param <I> the terminal information the implementation is built from
 */
public abstract class AbstractBCSTerminalImpl<I> {

	/** CLA byte of the CT-BCS commands. */
	private static final byte CLA_CTBCS = (byte) 0x20;

	/** Functional units 1-14: the ICC interfaces (card slots). */
	public static final List<Integer> FU_ICC_UNIT_LIST = ListUtil.createUnmodifableCopy(
			ListUtil.toList(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }));

	/** Functional units 112-116 (0x70-0x74): the biometric units. */
	public static final List<Integer> FU_BIOMETRICAL_UNIT_LIST = ListUtil.createUnmodifableCopy(
			ListUtil.toList(new int[] { 112, 113, 114, 115, 116 }));

	/** The information selecting the terminal (terminal number, port, ...). */
	protected I terminalInfo;

	/**
	 * @throws IllegalArgumentException if terminalInfo is null
	 */
	protected AbstractBCSTerminalImpl(I terminalInfo) throws IllegalArgumentException {
		if (terminalInfo == null) {
			throw new IllegalArgumentException("terminalInfo not permitted as null");
		}
		this.terminalInfo = terminalInfo;
	}

	/**
	 * Sends a command to the card in slot <code>icc</code> (1 is the first slot).
	 * 
	 * @param responseBufferSize the expected size of the response data, or null for status only
	 */
	public abstract Response sendCardCommand(int icc, Command command, Integer responseBufferSize)
			throws IllegalArgumentException, IllegalStateException, BTerminalException;

	/**
	 * Builds a CT-BCS command: 20 INS P1 P2, then Lc and the data if there are data, then Le if
	 * given (0 and 256 are sent as 00, that is up to 256 bytes).
	 * 
	 * @throws IllegalArgumentException if the data do not fit a short command (more than 255 bytes)
	 *             or le lies outside 0-256
	 */
	protected Command buildCTBCSCommand(byte ins, byte p1, byte p2, byte[] data, Integer le) throws IllegalArgumentException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(CLA_CTBCS);
		out.write(ins);
		out.write(p1);
		out.write(p2);
		if (data != null && data.length > 0) {
			if (data.length > 255) {
				throw new IllegalArgumentException("command data too long: " + data.length);
			}
			out.write(data.length);
			out.write(data, 0, data.length);
		}
		if (le != null) {
			if (le < 0 || le > 256) {
				throw new IllegalArgumentException("illegal le: " + le);
			}
			out.write(le & 0xFF);
		}
		return new CommandImpl(out.toByteArray());
	}

	/**
	 * Splits the bytes the terminal returned into data and status.
	 * 
	 * @throws BTerminalException if there are fewer than the two status bytes
	 */
	protected Response convert(byte[] rawResponse) throws BTerminalException {
		if (rawResponse == null || rawResponse.length < Response.RESPONSE_CODES_BYTES_COUNT) {
			throw new BTerminalException("response of terminal too short: "
					+ (rawResponse == null ? "null" : HexUtil.hexify(rawResponse)), (Throwable) null);
		}
		return new ResponseImpl(rawResponse);
	}

	/**
	 * Checks the status of a CT-BCS response. 90xx (done; 90 01 for a processor card) and the
	 * warnings 62xx (e.g. 62 00 no card within the time, 62 01 card already present and
	 * activated) and 63xx (e.g. 63 Cx verification failed) are returned to the caller; every other
	 * status is an error of the command.
	 * 
	 * @throws BTerminalException with the response, if the status is an error
	 */
	protected void checkResponse(Command command, Response response) throws BTerminalException {
		if (response == null || response.getCode() == null || response.getCode().length != Response.RESPONSE_CODES_BYTES_COUNT) {
			throw new BTerminalException("no status received for command " + hexHeader(command), response);
		}
		byte[] code = response.getCode();
		switch (code[0]) {
			case (byte) 0x90:
			case (byte) 0x62:
			case (byte) 0x63:
				return;
			default:
				int sw = ((code[0] & 0xFF) << 8) | (code[1] & 0xFF);
				throw new BTerminalException(describe(sw) + " (" + HexUtil.hexify(code) + ") for command " + hexHeader(command), response);
		}
	}

	private static String describe(int sw) {
		switch (sw) {
			case 0x6400:
				return "execution error or time limit exceeded";
			case 0x6401:
				return "cancelled by the user";
			case 0x6402:
				return "the new PIN entries differ";
			case 0x6700:
				return "wrong length";
			case 0x6900:
				return "command not allowed";
			case 0x6A00:
				return "wrong parameters P1/P2";
			case 0x6D00:
				return "instruction not supported";
			case 0x6E00:
				return "class not supported";
			default:
				return "command failed";
		}
	}

	private static String hexHeader(Command command) {
		if (command == null || command.getBytes() == null) {
			return "null";
		}
		byte[] b = command.getBytes();
		return HexUtil.hexify(b.length > 4 ? java.util.Arrays.copyOf(b, 4) : b);
	}
}
