package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * A concrete offset field for the insertion offset of the new PIN, with default position 7. It
 * inherits unsigned 0 to 255 storage through setOffset, and its generic byte and bit-mask setters
 * throw.
 */
public class InsertionOffsetNewField extends AbstractOffsetField
{
	public static final String DEFAULT_NAME = "InsertionOffsetNew";

	public static final String DEFAULT_DESCRIPTION = "insertion position offset in byte for new PIN";

	public static final int DEFAULT_POSITION = 7;

	/**
	 * Pairs this class with position 7 for use in a parent structure's definition list.
	 */
	public static final PcscStructureDefinition DEFAULT_STRUCTURE = new PcscStructureDefinition(
			InsertionOffsetNewField.class, DEFAULT_POSITION);

	public InsertionOffsetNewField(PcscStructure parent,
			int position) throws IllegalArgumentException
	{
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position);
	}

	@Override
	public List<String> intGetSkippedStructureNameList()
	{
		// No child structure names are skipped for this field.
		return EMPTY_STRING_LIST;
	}

}
