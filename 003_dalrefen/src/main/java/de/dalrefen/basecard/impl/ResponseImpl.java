package de.dalrefen.basecard.impl;

import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.ResponseException;
import de.dalrefen.basecard.codes.xml.ResponseCode;

import java.util.Arrays;

/**
 * A response split into its data and the response code (the last two bytes).
 */
public class ResponseImpl implements Response {

	private final byte[] raw;
	private ResponseCode responseCode;

	/**
	 * @throws IllegalArgumentException if raw is shorter than the response code
	 */
	public ResponseImpl(byte[] raw) {
		if (raw == null || raw.length < RESPONSE_CODES_BYTES_COUNT) {
			throw new IllegalArgumentException("response needs at least " + RESPONSE_CODES_BYTES_COUNT + " bytes");
		}
		this.raw = raw.clone();
	}

	@Override
	public byte[] getData() {
		return Arrays.copyOf(raw, raw.length - RESPONSE_CODES_BYTES_COUNT);
	}

	@Override
	public byte[] getRaw() {
		return raw.clone();
	}

	@Override
	public byte[] getCode() {
		return Arrays.copyOfRange(raw, raw.length - RESPONSE_CODES_BYTES_COUNT, raw.length);
	}

	@Override
	public ResponseCode getResponseCode() {
		return responseCode;
	}

	@Override
	public void setResponseCode(ResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * @return an exception about this response, with the name of its response code if known
	 */
	@Override
	public ResponseException getException() {
		return new ResponseException(responseCode != null ? responseCode.getName() : "response " + toHex(getCode()), this);
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}
}
