package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;

/**
 * PCSC timeout field.
 *
 * @see PcscStructure Hierarchy (child element)
 *
 */
public interface TimeoutField extends PcscStructure {

	/**
	 * Default timeout value for PIN insertion.
	 */
	byte DEFAULT_TIMEOUT = (byte) 0x00;


	/**
	 * Takes an int; range rules are left to implementations. DEFAULT_TIMEOUT is 0.
	 */
	void setTimeout(int timeout);

	int getTimeout();
}
