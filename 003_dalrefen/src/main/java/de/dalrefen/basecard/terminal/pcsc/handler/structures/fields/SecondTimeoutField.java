package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * Timeout after first keystroke definition.
 *
 * @see PcscStructure Hierarchy (child element)
 */
public class SecondTimeoutField extends AbstractTimeoutField {

	/**
	 * PCSC structure field name.
	 */
	public static final String DEFAULT_NAME = "SecondTimeout";
	/**
	 * PCSC structure description.
	 */
	public static final String DEFAULT_DESCRIPTION = "timeout after first key stroke";
	/**
	 * PCSC structure default position.
	 */
	public static final int DEFAULT_POSITION = 2;
	/**
	 * PCSC structure field default definition.
	 */
	public static final PcscStructureDefinition DEFAULT_STRUCTURE =
			new PcscStructureDefinition(SecondTimeoutField.class, DEFAULT_POSITION);

	/**
	 * Constructor.
	 *
	 * @param parent   parent PCSC structure.
	 * @param position position within parent PCSC structure.
	 *
	 * @throws java.lang.InstantiationException abstract classes cannot instantiate
	 * @throws java.lang.IllegalAccessException Class or initializer is not accessible.
	 * @throws java.lang.IllegalArgumentException parent is {@code null} or position is negative.
	 */
	public SecondTimeoutField(PcscStructure parent, int position) throws InstantiationException, IllegalAccessException {
		// The declared checked exceptions come from the superclass constructor. This field holds
		// the timeout that applies after the first key stroke.
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position);
	}

	/**
	 * Always reports valid; any range rule for the timeout lies with the setter.
	 */
	@Override
	public boolean intValid() {

		return true;
	}

	@Override
	public List<String> intGetSkippedStructureNameList() {
		return EMPTY_STRING_LIST;
	}
}
