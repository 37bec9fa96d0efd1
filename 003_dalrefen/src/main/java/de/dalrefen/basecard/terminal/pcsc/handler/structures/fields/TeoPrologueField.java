package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;

import java.util.List;

/**
 * Prologue field definition for T=1 protocol.
 *
 * @see PcscStructure Hierarchy (child element)
 */
public class TeoPrologueField extends AbstractPcscStructure {
	/**
	 * PCSC structure field name.
	 */
	public static final String DEFAULT_NAME = "TeoPrologue";
	/**
	 * PCSC structure description.
	 */
	public static final String DEFAULT_DESCRIPTION =
			"T=1 I-block prologue field to use (fill with 0x00)";
	/**
	 * PCSC structure default position.
	 */
	public static final int DEFAULT_POSITION = 9;
	/**
	 * PCSC structure field default definition.
	 */
	public static final PcscStructureDefinition DEFAULT_STRUCTURE =
			new PcscStructureDefinition(TeoPrologueField.class, DEFAULT_POSITION);
	/**
	 * Three zero bytes, as the description asks for; the array is never written.
	 */
	private static final byte[] DEFAULT_VALUE = new byte[3];


	/**
	 * Constructor.
	 *
	 * @param parent   parent PCSC structure.
	 * @param position position within parent PCSC structure.
	 */
	public TeoPrologueField(PcscStructure parent, int position) {
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position, EMPTY_CHILD_STRUCTURE_DEFINITION_LIST);
	}

	/**
	 * Nothing to reset, since the encoding is constant.
	 */
	@Override
	public void intDestroy() {
	}

	/**
	 * Always returns the same shared 3-byte array of zeros.
	 */
	@Override
	public final byte[] intGetEncoded() {

		return DEFAULT_VALUE;
	}

	@Override
	public boolean intValid() {

		return true;
	}

	@Override
	public List<String> intGetSkippedStructureNameList() {

		return EMPTY_STRING_LIST;
	}
}
