package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * NEWPIN-Command specific definition of PCSC messages field.
 *
 * @see PcscStructure Hierarchy (child element)
 */
public class ModifyMessagesField extends MessagesField {

	/**
	 * PCSC structure field default position.
	 */
	public static final int DEFAULT_POSITION = 11;
	/**
	 * PCSC admitted number of messages.
	 */
	public static final List<Integer> NUMBER_OF_MESSAGES_LIST =
			PcscStructure.Util.createUnmodifiableList(
					Integer.class, new int[]{1, 2, 3});
	/**
	 * PCSC structure field default definition.
	 */
	public static final PcscStructureDefinition DEFAULT_STRUCTURE =
			new PcscStructureDefinition(ModifyMessagesField.class, DEFAULT_POSITION);

	/**
	 * Constructor.
	 *
	 * @param parent   parent PCSC structure.
	 * @param position position within parent PCSC structure.
	 */
	public ModifyMessagesField(PcscStructure parent, int position) {
		// Modify requests admit one, two or three message indices; setMessages rejects any other
		// non-zero count.
		super(parent, position, NUMBER_OF_MESSAGES_LIST);
	}

	/**
	 * The message count is checked when it is set, so no further validation happens here.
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
