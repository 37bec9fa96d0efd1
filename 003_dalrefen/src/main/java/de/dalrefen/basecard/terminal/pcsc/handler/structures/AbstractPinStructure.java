/*
 * Root PIN structure: its fields are its children, it sits at position 0 with no parent, and typed
 * getters find each field by its class. It holds no value of its own, so destroying it reaches
 * only the fields. Its encoding, the bytes sent with SCardControl, is the fields' encodings joined
 * in position order. Subclasses still supply intValid and the list of skipped names.
 */
package de.dalrefen.basecard.terminal.pcsc.handler.structures;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.CommandAPDUField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.EntryValidationConditionField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.FirstTimeoutField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.FormatStringField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.MessagesField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.PINBlockStringField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.PINLengthFormatField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.PINMaxExtraDigitField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.SecondTimeoutField;

import java.util.List;

/**
 * Root of a PIN structure (PIN_VERIFY_STRUCTURE, PIN_MODIFY_STRUCTURE), with its fields.
 */
public abstract class AbstractPinStructure extends AbstractPcscStructure {

	protected AbstractPinStructure(String name, String description, List<PcscStructureDefinition> childDefinitions) {
		super(ROOT_PARENT, name, description, 0, childDefinitions);
	}

	@Override
	public void intDestroy() {
		// the values are held by the fields
	}

	@Override
	public byte[] intGetEncoded() {
		// Used only when no field definitions were given; such a structure encodes to zero bytes.
		return new byte[0];
	}

	/**
	 * @return the structure as sent with SCardControl
	 */
	@Override
	public byte[] getEncoded() {
		return super.getEncoded();
	}

	/**
	 * Returns the first child in position order that is an instance of type, so a subclass of the
	 * field type also matches; returns null when no child matches.
	 */
	private <T extends PcscStructure> T field(Class<T> type) {
		for (PcscStructure child : getChildStructureCollection()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
		}
		return null;
	}

	/**
	 * Each getter returns null when its field is not among the definitions of the concrete
	 * structure.
	 */
	public FirstTimeoutField getFirstTimeout() {
		return field(FirstTimeoutField.class);
	}

	public SecondTimeoutField getSecondTimeout() {
		return field(SecondTimeoutField.class);
	}

	public FormatStringField getFormatString() {
		return field(FormatStringField.class);
	}

	public PINBlockStringField getPINBlockString() {
		return field(PINBlockStringField.class);
	}

	public PINLengthFormatField getPINLengthFormat() {
		return field(PINLengthFormatField.class);
	}

	public PINMaxExtraDigitField getPINMaxExtraDigit() {
		return field(PINMaxExtraDigitField.class);
	}

	public EntryValidationConditionField getEntryValidationCondition() {
		return field(EntryValidationConditionField.class);
	}

	public MessagesField getMessages() {
		return field(MessagesField.class);
	}

	public CommandAPDUField getCommandAPDU() {
		return field(CommandAPDUField.class);
	}
}
