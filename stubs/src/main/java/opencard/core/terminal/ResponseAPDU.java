/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

import opencard.core.util.HexString;

/**
 * A card's answer: the response data followed by the two status bytes SW1 SW2.
 */
public class ResponseAPDU {

	private final byte[] apdu;

	public ResponseAPDU(byte[] response) {
		if (response == null || response.length < 2) {
			throw new IllegalArgumentException("a response needs at least the two status bytes");
		}
		apdu = response.clone();
	}

	/**
	 * @return the response data without the status bytes, or null if there is none.
	 */
	public byte[] data() {
		if (apdu.length <= 2) {
			return null;
		}
		byte[] data = new byte[apdu.length - 2];
		System.arraycopy(apdu, 0, data, 0, data.length);
		return data;
	}

	public byte sw1() {
		return apdu[apdu.length - 2];
	}

	public byte sw2() {
		return apdu[apdu.length - 1];
	}

	/**
	 * @return SW1 SW2 as one number, e.g. 0x9000.
	 */
	public int sw() {
		return ((sw1() & 0xFF) << 8) | (sw2() & 0xFF);
	}

	/**
	 * @return the whole response (data and status bytes).
	 */
	public byte[] getBuffer() {
		return apdu;
	}

	/**
	 * @return a copy of the whole response (data and status bytes).
	 */
	public byte[] getBytes() {
		return apdu.clone();
	}

	@Override
	public String toString() {
		return "ResponseAPDU: " + HexString.hexify(apdu);
	}
}
