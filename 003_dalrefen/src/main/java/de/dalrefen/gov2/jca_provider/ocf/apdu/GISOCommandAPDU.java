package de.dalrefen.gov2.jca_provider.ocf.apdu;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.constants.Constants;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.CommandCaseEnum;

import opencard.core.terminal.CommandAPDU;
import opencard.core.util.HexString;

/**
 * Command APDU that tracks its ISO 7816-4 case (1 to 4, short or extended) and rewrites Lc and Le
 * whenever data, LE or the extended flag change.
 */
public class GISOCommandAPDU extends CommandAPDU {

	/**
	 * Default size for header and all bytes of APDU.
	 */
	public static final int DEFAULT_SIZE = 4;
	
	/**
	 * Constructor for byte array of default size, see {@link #DEFAULT_SIZE}.
	 */
	public GISOCommandAPDU() {
		// Header-only capacity; no case is set until a setter or init builds the buffer.
		super(DEFAULT_SIZE);
	}

	/**
	 * 
	 * @param classByte
	 * @param instruction
	 * @param p1
	 * @param p2
	 * @see GISOCommandAPDU#GISOCommandAPDU(boolean, Byte, Byte, Byte, Byte)
	 */
	public GISOCommandAPDU(Byte classByte, Byte instruction, Byte p1, Byte p2) { // ISO-CASE 1
		this(false, classByte, instruction, p1, p2);
	}

	/**
	 * Constructor with header bytes and without data.
	 * @param extendedLength
	 * @param classByte
	 * @param instruction
	 * @param p1
	 * @param p2
	 * @see GISOCommandAPDU#GISOCommandAPDU(boolean, Byte, Byte, Byte, Byte, byte[], Integer)
	 */
	public GISOCommandAPDU(boolean extendedLength, Byte classByte, Byte instruction, Byte p1, Byte p2) { // ISO-CASE 1
		this(extendedLength, classByte, instruction, p1, p2, Constants.EMPTY_PRIMITIVE_BYTE_ARRAY, GISOCommandConstants.NO_LE);
	}

	/**
	 * Constructor with header bytes, LE and without data.
	 * @param classByte
	 * @param instruction
	 * @param p1
	 * @param p2
	 * @param le
	 * @see GISOCommandAPDU#GISOCommandAPDU(boolean, Byte, Byte, Byte, Byte, Integer)
	 */
	public GISOCommandAPDU(Byte classByte, Byte instruction, Byte p1, Byte p2, Integer le) { // ISO-CASE 2
		this(false, classByte, instruction, p1, p2, le);
	}

	/**
	 * Constructor with header bytes, LE and without data.
	 * @param extendedLength
	 * @param classByte
	 * @param instruction
	 * @param p1
	 * @param p2
	 * @param le
	 * @see GISOCommandAPDU#GISOCommandAPDU(boolean, Byte, Byte, Byte, Byte, byte[], Integer)
	 */
	public GISOCommandAPDU(boolean extendedLength, Byte classByte, Byte instruction, Byte p1, Byte p2, Integer le) { // ISO-CASE 2
		this(extendedLength, classByte, instruction, p1, p2, Constants.EMPTY_PRIMITIVE_BYTE_ARRAY, le);
	}

	/**
	 * Constructor with header bytes, data and without LE.
	 * @param classByte
	 * @param instruction
	 * @param p1
	 * @param p2
	 * @param data
	 * @see GISOCommandAPDU#GISOCommandAPDU(boolean, Byte, Byte, Byte, Byte, byte[])
	 */
	public GISOCommandAPDU(Byte classByte, Byte instruction, Byte p1, Byte p2, byte[] data) { // ISO-CASE 3
		this(false, classByte, instruction, p1, p2, data);
	}

	/**
	 * Constructor with header bytes, data, without LE.
	 * @param extendedLength
	 * @param classByte
	 * @param instruction
	 * @param p1
	 * @param p2
	 * @param data
	 * @see GISOCommandAPDU#GISOCommandAPDU(boolean, Byte, Byte, Byte, Byte, byte[], Integer)
	 */
	public GISOCommandAPDU(boolean extendedLength, Byte classByte, Byte instruction, Byte p1, Byte p2, byte[] data) { // ISO-CASE 3
		this(extendedLength, classByte, instruction, p1, p2, data, GISOCommandConstants.NO_LE);
	}

	/**
	 * Constructor with header bytes, data and LE.
	 * @param classByte
	 * @param instruction
	 * @param p1
	 * @param p2
	 * @param data
	 * @param le
	 * @see GISOCommandAPDU#GISOCommandAPDU(boolean, Byte, Byte, Byte, Byte, byte[], Integer)
	 */
	public GISOCommandAPDU(Byte classByte, Byte instruction, Byte p1, Byte p2, byte[] data, Integer le) { // ISO-CASE 3, 4
		this(false, classByte, instruction, p1, p2, data, le);
	}

	/**
	 * Constructor with header bytes, data and LE.
	 * @param extendedLength
	 * @param classByte
	 * @param instruction
	 * @param p1
	 * @param p2
	 * @param data
	 * @param le
	 * @see GISOCommandAPDU#init(CommandCaseEnum, boolean, Byte, Byte, Byte, Byte, byte[], Integer)
	 */
	public GISOCommandAPDU(boolean extendedLength, Byte classByte, Byte instruction, Byte p1, Byte p2, byte[] data, Integer le) { // ISO-CASE 3, 4
		// The buffer is sized for header, longest Lc, data and longest Le. init still enlarges it
		// if that turns out too small.
		super(GISOCommandAPDUUtil.getMaximumSize(data, le)); // max. buffer size for all fields
		
		// A null case lets init derive the ISO case from data, LE and the extended flag.
		init(null, extendedLength, classByte, instruction, p1, p2, data, le);
	}

	/**
	 * Constructor with header bytes, data and LE.
	 * @param extendedLength
	 * @param header byte array with CLA, INS, P1 and P2
	 * @param data byte array with data (optional)
	 * @param le expected length of response or null
	 * @see GISOCommandAPDU#init(CommandCaseEnum, boolean, Byte, Byte, Byte, Byte, byte[], Integer)
	 */
	public GISOCommandAPDU(boolean extendedLength, byte[] header, byte[] data, Integer le) { // ISO-CASE 3, 4
		// The buffer size is computed before the header check because the super call must come
		// first.
		super(GISOCommandAPDUUtil.getMaximumSize(data, le)); // max. buffer size for all fields
		if (header == null) {
			throw new IllegalArgumentException("header not permitted as null");
		}
		checkHeader(header);
		
		init(null, extendedLength, Byte.valueOf(header[0]), Byte.valueOf(header[1]), Byte.valueOf(header[2]), Byte.valueOf(header[3]), data, le);
	}

	/**
	 * @param cmdBytes
	 * @see GISOCommandAPDU#init(byte[])
	 */
	public GISOCommandAPDU(byte[] cmdBytes) throws IllegalArgumentException {
		// The raw bytes are taken as the buffer as given. Only the case is derived afterwards;
		// nothing is re-encoded.
		super(checkBytes(cmdBytes));

		init(cmdBytes);
	}

	/**
	 * Static because it runs inside the super(...) argument, before the object exists. It returns
	 * the array unchanged so it can be used as that argument.
	 */
	private static byte[] checkBytes(byte[] cmdBytes) throws IllegalArgumentException {
		if (cmdBytes == null) {
			throw new IllegalArgumentException("bytes of command not permitted as null");
		}
		// 65544 is the longest extended APDU: 4 header bytes, 3 Lc bytes, 65535 data bytes and 2
		// Le bytes. 261 is the longest short APDU: 4 + 1 + 255 + 1.
		if (cmdBytes.length > 65544) {
			throw new IllegalArgumentException("bytes of command exceed maximum length: 65544");
		}
		// longer than a short APDU: extended length must be indicated by a leading zero byte at index 4
		if ( (cmdBytes.length > 261) && (cmdBytes[4]!=0) ) {
			throw new IllegalArgumentException("bytes of command contain wrong coded length, extended length not indicated by expected leading byte " + HexUtil.hexify((byte) 0));
		}
		return cmdBytes;
	}

	/**
	 * Returns an empty array until all four header bytes are present.
	 */
	public byte[] getHeader() {
		if (apdu_length>= 4) {
			return ByteUtil.subbytes(apdu_buffer, 0, 4);
		}
		return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
	}

	public void setHeader(byte[] header) throws IllegalArgumentException {
		checkHeader(header);
		
		// The index selects the field: 0 CLA, 1 INS, 2 P1, 3 P2. checkHeader guarantees exactly
		// four.
		for (int i = 0; i < header.length; i++) {
			switch (i) {
			case 0: {
				setCLA(header[i]);
				break;
			}
			case 1: {
				setINS(header[i]);
				break;
			}
			case 2: {
				setP1(Byte.valueOf(header[i]));
				break;
			}
			case 3: {
				setP2(Byte.valueOf(header[i]));
				break;
			}
			}
		}
	}

	private void checkHeader(byte[] header) throws IllegalArgumentException {
		if ( (header == null) || (header.length != 4) ) {
			throw new IllegalArgumentException("header not permitted: null or not 4 bytes");
		}
	}

	public Byte getCLA() {
		// A value of -1 marks an index beyond the current length, which is returned as null.
		int result = super.getByte(0);
		if (result == -1) {
			return null;
		}
		return Byte.valueOf((byte) result);
	}

	public void setCLA(byte cla) {
		// An empty buffer gets CLA appended; otherwise byte 0 is overwritten.
		if (apdu_length <= 0) { // append
			super.append(cla); // increase length
		}
		else { // set
			super.setByte(0, cla);
		}
	}

	public Byte getINS() {
		int result = super.getByte(1);
		if (result == -1) {
			return null;
		}
		return Byte.valueOf((byte) result);
	}

	public void setINS(byte ins) {
		// Pads with zero bytes until index 1 exists, so INS can be set before CLA.
		while (apdu_length <= 1) { // append
			super.append((byte) 0x00); // increase length
		}
		super.setByte(1, ins);
	}

	public Byte getP1() {
		int result = super.getByte(2);
		if (result == -1) {
			return null;
		}
		return Byte.valueOf((byte) result);
	}

	public void setP1(Byte p1) {
		while (apdu_length <= 2) { // append
			super.append((byte) 0x00); // increase length
		}
		super.setByte(2, p1.byteValue());
	}

	public Byte getP2() {
		int result = super.getByte(3);
		if (result == -1) {
			return null;
		}
		return Byte.valueOf((byte) result);
	}

	public void setP2(Byte p2) {
		while (apdu_length <= 3) { // append
			super.append((byte) 0x00); // increase length
		}
		super.setByte(3, p2.byteValue());
	}

	public Integer getLC() {
		if (commandCase == null) {
			return GISOCommandConstants.NO_LC;
		}
		return GISOCommandAPDUUtil.getLC(super.getBytes(), commandCase);
	}

	public byte[] getLCBytes() {
		if (commandCase == null) {
			return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
		}
		return GISOCommandAPDUUtil.getLCBytes(super.getBytes(), commandCase);
	}

	public byte[] getData() {
		if ( (commandCase == null) || (!commandCase.isCommandDataPresent()) ) {
			return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
		}

		// For a short case with one Lc and one Le byte and 5 data bytes, the length is 11, so data
		// spans index 5 up to 10.
		int beginIndex = 4 + commandCase.getByteCountLC().intValue(); // move behind header and LC
		int endIndex = super.getLength();
		if (commandCase.isLEPresent()) { // cut off trailing LE
			endIndex -= commandCase.getByteCountLE().intValue(); // appended LE length
		}
		return ByteUtil.subbytes(apdu_buffer, beginIndex, endIndex);
	}

	public void setData(byte[] data) {
		// Keeps header, LE and the current short/extended choice; only the data changes. Lc and Le
		// are recoded to fit.
		init(null, (commandCase != null) ? commandCase.isExtended() : false, getCLA(), getINS(), getP1(), getP2(), data, getLE()); 
	}

	/**
	 * Null until init has run. While null, the Lc/Le/data getters report nothing instead of
	 * parsing the buffer.
	 */
	private CommandCaseEnum commandCase = null;

	public Integer getLE() {
		if (commandCase == null) {
			return GISOCommandConstants.NO_LE;
		}
		return GISOCommandAPDUUtil.getLE(super.getBytes(), commandCase);
	}

	public void setLE(Integer le) throws IllegalArgumentException {
		if ((le != null) && (le.intValue() < 0)) {
			throw new IllegalArgumentException("LE not permitted less than 0");
		}

		// Makes room for the four header bytes plus short Lc/Le before padding the header below.
		if (apdu_buffer.length < (DEFAULT_SIZE + 3)) { // raiseCapacity
			apdu_buffer = ByteUtil.extend(apdu_buffer, DEFAULT_SIZE + 4); // increase capacity
		}
		// The header getters return null for missing bytes. Padding with zeros gives init four
		// real header bytes to copy.
		while (apdu_length < 4) { // append header having four bytes, is mandatory
			super.append((byte) 0x00); // append filled byte
		}
		
		init(null, (commandCase != null) ? commandCase.isExtended() : false, getCLA(), getINS(), getP1(), getP2(), getData(), le);
	}

	public byte[] getLEBytes() {
		if (commandCase == null) {
			return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
		}
		return GISOCommandAPDUUtil.getLEBytes(super.getBytes(), commandCase);
	}

	public Integer getISOCase() {
		return (commandCase != null) ? Integer.valueOf(commandCase.getISOCase()) : null;
	}
	
	public CommandCaseEnum getCommandCase() {
		return commandCase;
	}
	
	public void setCommandCase(CommandCaseEnum commandCase) throws IllegalArgumentException {
		if (commandCase == null) {
			throw new IllegalArgumentException("case not permitted as null");
		}
		
		synchronized (this) {
			// Without a case the buffer has not been built by init, so the request is ignored
			// instead of rejected.
			if (this.commandCase == null) { // no case set, nothing to change
				return;
			}
			if (this.commandCase == commandCase) {
				return;
			}
			// Only a switch between the short and extended form of the same ISO case is allowed,
			// for example CASE4_SHORT to CASE4_EXTENDED.
			if ( (this.commandCase != null) && (this.commandCase.getISOCase() != commandCase.getISOCase()) ) {
				throw new IllegalArgumentException("illegal case change, current case is " + this.commandCase.getISOCase() + ", not possible change to case " + commandCase.getISOCase()); 
			}

			Integer le = getLE(); // un-adapted LE value
			if ((le != null) && (le.intValue()==0)) {
				// A 0 LE means 256 in short form and 65536 in extended form, so switching would
				// silently change the expected response length.
				throw new IllegalArgumentException("illegal case change, current case " + commandCase.getISOCase() +" not changeable from short to extended or extended to short, according to ISO 7816-4 a LE of 0 means different values as 256 or 65536 response length");
			}

			init(commandCase.isExtended() ? commandCase : null, commandCase.isExtended(), getCLA(), getINS(), getP1(), getP2(), getData(), le);
		}
	}
	
	public boolean isExtended() {
		if (commandCase == null) {
			return false;
		}
		return commandCase.isExtended();
	}
	
	public void setExtended(boolean extended) {
		// Ignored when no case is set, when the form already matches, or for CASE1, which has no
		// Lc or Le to lengthen.
		if ( (commandCase != null) && (extended != commandCase.isExtended()) && (commandCase != CommandCaseEnum.CASE1) ) { // not CASE1 because ISO 7816-4 not defines extended length for case CASE1 
			CommandCaseEnum newCommandCase = null;
			if (extended) {
				if (commandCase == CommandCaseEnum.CASE2_SHORT) {
					newCommandCase = CommandCaseEnum.CASE2_EXTENDED;
				}
				else if (commandCase == CommandCaseEnum.CASE3_SHORT) {
					newCommandCase = CommandCaseEnum.CASE3_EXTENDED;
				}
				else if (commandCase == CommandCaseEnum.CASE4_SHORT) {
					newCommandCase = CommandCaseEnum.CASE4_EXTENDED;
				}
			}
			else { // not extended
				if (commandCase == CommandCaseEnum.CASE2_EXTENDED) {
					newCommandCase = CommandCaseEnum.CASE2_SHORT;
				}
				else if (commandCase == CommandCaseEnum.CASE3_EXTENDED) {
					newCommandCase = CommandCaseEnum.CASE3_SHORT;
				}
				else if (commandCase == CommandCaseEnum.CASE4_EXTENDED) {
					newCommandCase = CommandCaseEnum.CASE4_SHORT;
				}
			}
			if (newCommandCase != null) {
				init(extended ? newCommandCase : null, newCommandCase.isExtended(), getCLA(), getINS(), getP1(), getP2(), getData(), getLE());
			}
		}
	}
	
	/**
	 * The case is read from the raw command bytes, which super already copied into the buffer.
	 */
	private void init(byte[] cmdBytes) {
		commandCase = GISOCommandAPDUUtil.getCommandCase(cmdBytes);
	}

	/**
	 * Rebuilds the whole buffer from the given fields. Callers read the current header, data and
	 * LE into the arguments first, because setLength(4) below drops everything after the header.
	 */
	private void init(CommandCaseEnum isoCase, boolean extended, Byte classByte, Byte instruction, Byte p1, Byte p2, byte[] data, Integer le) throws IllegalArgumentException {
		if ( (le != null) && (le != GISOCommandConstants.NO_LE) && (le < 0) ) {
			throw new IllegalArgumentException("illegal LE value, only value greater equals zero permitted");
		}
		
		// Drops Lc, data and Le while keeping the header bytes. The setters below then overwrite
		// the header in place rather than appending.
		super.setLength(4); // set length
		int maxSize = GISOCommandAPDUUtil.getMaximumSize(data, le);
		if (apdu_buffer.length < maxSize) { // raiseCapacity
			apdu_buffer = ByteUtil.extend(apdu_buffer, maxSize - apdu_buffer.length); // increase capacity by the missing bytes
		}

		commandCase = isoCase;
		setCLA((classByte != null) ? classByte.byteValue() : (byte) 0x00);
		setINS((instruction != null) ? instruction.byteValue() : (byte) 0x00);
		setP1((p1 != null) ? p1.byteValue() : (byte) 0x00);
		setP2((p2 != null) ? p2.byteValue() : (byte) 0x00);

		// Data counts when checkData does not return the shared empty array. The case is derived
		// below only when none was passed in.
		boolean dataPresent = (GISOCommandAPDUUtil.checkData(data) != Constants.EMPTY_PRIMITIVE_BYTE_ARRAY); 
		if (dataPresent == false) {
			if (le == GISOCommandConstants.NO_LE) { // no LC, no LE
				commandCase = CommandCaseEnum.CASE1;
			}
			else {  // no LC, LE
				if (commandCase == null) {
					commandCase = CommandCaseEnum.CASE2_SHORT;
					// One Le byte can code 1 to 256 (256 as 00). An extended command is needed for
					// LE above 256, or when extended is requested with LE 0, where 0 then means
					// 65536.
					if (extended && ((le != null) && (le.intValue() == 0)) || (le != GISOCommandConstants.NO_LE) && (le.intValue() > 256)) { // LE zero with extended length OR LE greater than short maximum
						commandCase = CommandCaseEnum.CASE2_EXTENDED;
					}
				}
				super.append(commandCase.createLEBytes(le));
			}
		}
		else { // LC, data present
			if (commandCase == null) {
				if (le == GISOCommandConstants.NO_LE) { // LC, no LE
					commandCase = CommandCaseEnum.CASE3_SHORT;
					// One Lc byte codes at most 255 data bytes. Longer data forces the extended
					// form.
					if (data.length > 255) {
						commandCase = CommandCaseEnum.CASE3_EXTENDED;
					}
				}
				else { // LC, LE
					commandCase = CommandCaseEnum.CASE4_SHORT;
					// Extended when LE is 0 with extended requested, when data exceeds 255 bytes,
					// or when LE exceeds 256. Any one of them is enough.
					if ( (extended && ((le != null) && (le.intValue() == 0))) || (data.length > 255) || (le != GISOCommandConstants.NO_LE) && (le.intValue() > 256) ) { // LE zero with extended length OR data or LE greater than short maximum
						commandCase = CommandCaseEnum.CASE4_EXTENDED;
					}
				}
			}
			super.append(commandCase.createLCBytes(data.length));
			super.append(data);
			if (le != GISOCommandConstants.NO_LE) { // LE
				super.append(commandCase.createLEBytes(le));
			}
		}
	}
	
	@Override
	public String toString() {
		if (commandCase != null) {
			Integer le = getLE();
			Integer lc = getLC();
			boolean extended = isExtended();
			
			switch (commandCase.getISOCase()) {
			case 1: // CASE1
				return this.getClass().getName() + "\n" + "Header: " + HexString.hexify(getHeader())
						+ "\n" + "CLA: " + HexString.hexify(getCLA()) + " | " + "INS: " + HexString.hexify(getINS()) + " | " + "P1: " + HexString.hexify(getP1())
						+ " | " + "P2: " + HexString.hexify(getP2())
						+ "\n" + "ISO-CASE: " + commandCase + " | " + "ExtendedLength: " + isExtended()
						+ "\n" + "Buffer:" + "\n" + HexString.dump(super.getBytes());
			case 2: // CASE2_SHORT and CASE2_EXTENDED
				// LE 0 is shown as the length it stands for: 65536 when extended, otherwise 256.
				return this.getClass().getName() + "\n" + "Header: " + HexString.hexify(getHeader())
						+ "\n" + "CLA: " + HexString.hexify(getCLA()) + " | " + "INS: " + HexString.hexify(getINS()) + " | " + "P1: " + HexString.hexify(getP1())
						+ " | " + "P2: " + HexString.hexify(getP2()) + " | " + "LE: " + ((le.intValue() == 0) ? ((extended) ? 65536 : 256) : le) + " (" + HexString.hexify(GISOCommandAPDUUtil.createLEBytes(extended, le, commandCase)) + ")"
						+ "\n" + "ISO-CASE: " + commandCase + " | " + "ExtendedLength: " + extended
						+ "\n" + "Buffer:" + "\n" + HexString.dump(super.getBytes());
			case 3: // CASE3_SHORT and CASE3_EXTENDED
				return this.getClass().getName() + "\n" + "Header: " + HexString.hexify(getHeader())
						+ "\n" + "CLA: " + HexString.hexify(getCLA()) + " | " + "INS: " + HexString.hexify(getINS()) + " | " + "P1: " + HexString.hexify(getP1())
						+ " | " + "P2: " + HexString.hexify(getP2()) + " | " + "LC: " + lc + " (" + HexString.hexify(GISOCommandAPDUUtil.createLCBytes(extended, lc)) + ")"
						+ "\n" + "ISO-CASE: " + commandCase + " | " + "ExtendedLength: " + extended
						+ "\n" + "Buffer:" + "\n" + HexString.dump(super.getBytes());
			case 4: // CASE4_SHORT and CASE4_EXTENDED
				return this.getClass().getName() + "\n" + "Header: " + HexString.hexify(getHeader())
						+ "\n" + "CLA: " + HexString.hexify(getCLA()) + " | " + "INS: " + HexString.hexify(getINS()) + " | " + "P1: " + HexString.hexify(getP1())
						+ " | " + "P2: " + HexString.hexify(getP2()) + " | " + "LC: " + lc + " (" + HexString.hexify(GISOCommandAPDUUtil.createLCBytes(extended, lc)) + ") | "
						+ "LE: " + ((le.intValue() == 0) ? ((extended) ? 65536 : 256) : le) + " (" + HexString.hexify(GISOCommandAPDUUtil.createLEBytes(extended, le, commandCase)) + ")"
						+ "\n" + "ISO-CASE: " + commandCase + " | " + "ExtendedLength: " + extended
						+ "\n" + "Buffer:" + "\n" + HexString.dump(super.getBytes());
			}
		}
		// Without a case the header may be incomplete, so each byte is checked for null before
		// hexifying.
		Byte claByte = getCLA();
		Byte insByte = getINS();
		Byte p1Byte = getP1();
		return this.getClass().getName() + "\n" + "Header: " + null
				+ "\n" + "CLA: " + ((claByte != null)? HexString.hexify(claByte):null) + " | " + "INS: " + ((insByte != null)? HexString.hexify(insByte):null) + " | " + "P1: " + ((p1Byte != null)? HexString.hexify(p1Byte):null)
				+ " | " + "P2: " + " | " + "LC: " + null + " | " + "LE: " + (null)
				+ "\n" + "ISO-CASE: " + null + " | " + "ExtendedLength: " + "unknown"
				+ "\n" + "Buffer:" + "\n" + HexString.dump(super.getBytes());
	}

}
