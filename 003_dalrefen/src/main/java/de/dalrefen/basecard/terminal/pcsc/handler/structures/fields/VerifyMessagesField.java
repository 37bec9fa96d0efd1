package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * <i>VERIFY-Command</i>-specific definition of PCSC messages field.
 * <p/>
 *
 * @see PcscStructure Hierarchy (child element)
 */
public class VerifyMessagesField extends MessagesField {

	/**
	 * PCSC structure default position.
	 */
	public static final int DEFAULT_POSITION = 8;
	/**
	 * PCSC supported number of messages.
	 */
	public static final List<Integer> NUMBER_OF_MESSAGES_LIST =
			PcscStructure.Util.createUnmodifiableList(
					Integer.class, new int[]{1});
	/**
	 * PCSC structure field default definition.
	 */
	public static final PcscStructureDefinition DEFAULT_STRUCTURE =
			new PcscStructureDefinition(VerifyMessagesField.class, DEFAULT_POSITION);

	/**
	 * Constructor.
	 *
	 * @param parent   parent PCSC structure.
	 * @param position position within parent PCSC structure.
	 */
	public VerifyMessagesField(PcscStructure parent, int position) {
		// Verify requests admit exactly one message index; setMessages rejects any other non-zero
		// count.
		super(parent, position, NUMBER_OF_MESSAGES_LIST);
	}

	/**
	 * The message count is checked when it is set, so this always reports valid.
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
