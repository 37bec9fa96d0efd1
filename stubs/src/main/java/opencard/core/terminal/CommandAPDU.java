/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

import opencard.core.util.HexString;

/**
 * A command to a card: a byte buffer whose first {@link #getLength()} bytes are the command.
 */
public class CommandAPDU {

	/** The buffer; it may be longer than the command. */
	protected byte[] apdu_buffer;

	/** Number of bytes of the command in the buffer. */
	protected int apdu_length;

	/**
	 * A command holding a copy of the given bytes.
	 */
	public CommandAPDU(byte[] buffer) {
		apdu_buffer = buffer.clone();
		apdu_length = buffer.length;
	}

	/**
	 * An empty command with room for the given number of bytes.
	 */
	public CommandAPDU(int size) {
		apdu_buffer = new byte[size];
		apdu_length = 0;
	}

	/**
	 * @return the buffer itself (it may be longer than the command).
	 */
	public byte[] getBuffer() {
		return apdu_buffer;
	}

	/**
	 * @return a copy of the command bytes.
	 */
	public byte[] getBytes() {
		byte[] result = new byte[apdu_length];
		System.arraycopy(apdu_buffer, 0, result, 0, apdu_length);
		return result;
	}

	public int getLength() {
		return apdu_length;
	}

	/**
	 * Sets the length of the command within the buffer.
	 * @throws IndexOutOfBoundsException if it does not fit into the buffer.
	 */
	public void setLength(int length) {
		if (length < 0 || length > apdu_buffer.length) {
			throw new IndexOutOfBoundsException("length " + length + " outside buffer of "
					+ apdu_buffer.length);
		}
		apdu_length = length;
	}

	/**
	 * @return the byte at the index, 0 to 255, or -1 if the index is not within the command.
	 */
	public int getByte(int index) {
		if (index < 0 || index >= apdu_length) {
			return -1;
		}
		return apdu_buffer[index] & 0xFF;
	}

	public void setByte(int index, int value) {
		checkIndex(index);
		apdu_buffer[index] = (byte) value;
	}

	/**
	 * Appends a byte; the buffer grows as needed.
	 */
	public void append(byte b) {
		ensureCapacity(apdu_length + 1);
		apdu_buffer[apdu_length++] = b;
	}

	/**
	 * Appends bytes; the buffer grows as needed.
	 */
	public void append(byte[] bytes) {
		ensureCapacity(apdu_length + bytes.length);
		System.arraycopy(bytes, 0, apdu_buffer, apdu_length, bytes.length);
		apdu_length += bytes.length;
	}

	private void ensureCapacity(int capacity) {
		if (apdu_buffer.length < capacity) {
			byte[] larger = new byte[Math.max(capacity, apdu_buffer.length * 2)];
			System.arraycopy(apdu_buffer, 0, larger, 0, apdu_length);
			apdu_buffer = larger;
		}
	}

	private void checkIndex(int index) {
		if (index < 0 || index >= apdu_length) {
			throw new IndexOutOfBoundsException("index " + index + " outside command of "
					+ apdu_length + " bytes");
		}
	}

	@Override
	public String toString() {
		return "CommandAPDU: " + HexString.hexify(getBytes());
	}
}
