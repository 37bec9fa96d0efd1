/*
 * Wraps raw command bytes as a Command with null terminal parameters and an empty
 * accepted-response list. The array is cloned on the way in and on the way out.
 */
package de.dalrefen.basecard.impl;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.codes.xml.ResponseCode;
import de.dalrefen.basecard.terminal.TerminalParameters;

import java.util.Collections;
import java.util.List;

/**
 * A command given by its bytes, without terminal parameters and accepted response codes.
 */
public class CommandImpl implements Command {

	private final byte[] bytes;

	public CommandImpl(byte[] bytes) {
		// A null array, or one shorter than the 4-byte header, is refused at construction.
		if (bytes == null || bytes.length < 4) {
			throw new IllegalArgumentException("command needs at least a header of 4 bytes");
		}
		this.bytes = bytes.clone();
	}

	@Override
	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public TerminalParameters getTerminalControl() {
		return null;
	}

	@Override
	public List<ResponseCode> getAcceptedResponseList() {
		return Collections.emptyList();
	}
}
