package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * A concrete timeout field with default position 1. It inherits unsigned 0 to 255 second storage
 * and makes setTimeout final.
 */
public class FirstTimeoutField extends AbstractTimeoutField
{
	public static final String DEFAULT_NAME = "FirstTimeout";

	public static final String DEFAULT_DESCRIPTION = "timeout for verification or modification before first key stroke";

	public static final int DEFAULT_POSITION = 1;

	public static final PcscStructureDefinition DEFAULT_STRUCTURE = new PcscStructureDefinition(
			FirstTimeoutField.class, DEFAULT_POSITION);

	public FirstTimeoutField(PcscStructure parent,
			int position) throws IllegalArgumentException
	{
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position);
	}

	@Override
	public boolean intValid()
	{
		return true;
	}

	@Override
	public List<String> intGetSkippedStructureNameList()
	{
		return EMPTY_STRING_LIST;
	}

	@Override
	public final void setTimeout(int seconds)
	{
		// Same behaviour as the inherited method: negative values throw, and values above 255 keep
		// only their low eight bits.
		super.setTimeout(seconds);
	}

}
