package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * Offset inside APDU to insert current PIN value inside APDU command.
 * <p/>
 *
 * @see PcscStructure Hierarchy (child element)
 */
public class InsertionOffsetOldField extends AbstractOffsetField {

	/**
	 * PCSC structure field name.
	 */
	public static final String DEFAULT_NAME = "InsertionOffsetOld";
	/**
	 * PCSC structure description.
	 */
	public static final String DEFAULT_DESCRIPTION =
			"insertion position offset in byte for current PIN";
	/**
	 * PCSC structure field default position.
	 */
	public static final int DEFAULT_POSITION = 6;
	/**
	 * PCSC structure field default definition.
	 */
	public static final PcscStructureDefinition DEFAULT_STRUCTURE =
			new PcscStructureDefinition(InsertionOffsetOldField.class, DEFAULT_POSITION);

	/**
	 * Constructor.
	 *
	 * @param parent   parent PCSC structure.
	 * @param position position within parent PCSC structure.
	 *
	 * @throws java.lang.IllegalArgumentException parent is {@code null} or position is negative.
	 */
	public InsertionOffsetOldField(PcscStructure parent, int position) throws IllegalArgumentException {
		// Name and description are fixed for this field and only the position varies, so the same
		// class can sit at different offsets in different parent structures.
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position);
	}

	/**
	 * This field names no structures to skip; the shared empty list is returned.
	 */
	@Override
	public List<String> intGetSkippedStructureNameList() {
		return EMPTY_STRING_LIST;
	}
}
