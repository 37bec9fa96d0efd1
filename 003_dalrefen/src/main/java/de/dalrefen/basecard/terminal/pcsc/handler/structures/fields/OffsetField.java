package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

/**
 * Offset inside APDU to insert current PIN value inside APDU command.
 *
 * @see PcscStructure Hierarchy (child element)
 *
 */
public interface OffsetField {

	/**
	 * PCSC defined default offset: no insertion offset.
	 */
	int DEFAULT_OFFSET = 0;


	/**
	 * Byte offset inside the APDU; DEFAULT_OFFSET 0 means no insertion offset.
	 */
	void setOffset(int offset);

	int getOffset();
}
