package de.dalrefen.basecard.terminal.pcsc.handler.structures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A structure of PC/SC part 10 (e.g. PIN_VERIFY_STRUCTURE) or one of its fields; a complex
 * structure is the sequence of its children ordered by position.
 */
public interface PcscStructure {

	/** Parent of a root structure. */
	public static final PcscStructure ROOT_PARENT = null;

	public static final Collection<PcscStructure> EMPTY_CHILD_STRUCTURE_LIST = Collections.emptyList();

	public static final Map<String, PcscStructure> EMPTY_CHILD_STRUCTURE_MAP = Collections.emptyMap();

	public static final List<String> EMPTY_STRING_LIST = Collections.emptyList();

	public static final List<PcscStructureDefinition> EMPTY_CHILD_STRUCTURE_DEFINITION_LIST = Collections.emptyList();

	/** System units of lengths and positions: 0 bits, 1 bytes. */
	public static final List<Integer> SYSTEM_UNIT_VALUES = Util.createUnmodifiableList(Integer.class, new int[] { 0, 1 });

	public PcscStructure getParent();

	public PcscStructure getChildByName(String name);

	public <T extends PcscStructure> T getChildByName(String name, Class<T> structureClass);

	public int getChildCount();

	public Collection<PcscStructure> getChildStructureCollection();

	public Map<String, PcscStructure> getChildStructureMap();

	public Collection<String> getChildNames();

	public byte[] getEncoded();

	public String getName();

	public String getDescription();

	public int getStructureLength();

	public int getPosition();

	public boolean isValid();

	public boolean isSimpleStructure();

	public boolean isComplexStructure();

	public boolean isChild();

	public boolean isRoot();

	public boolean isDestroyed();

	public void destroy();

	/**
	 * @return the names of the children left out of the encoding
	 */
	public List<String> getSkippedStructureNameList();

	/**
	 * Helpers of the structures.
	 */
	public static class Util {

		private Util() {
		}

		public static <T> List<T> createUnmodifiableList(Class<T> type, int[] values) {
			List<T> result = new ArrayList<T>();
			if (values != null) {
				for (int value : values) {
					result.add(type.cast(Integer.valueOf(value)));
				}
			}
			return Collections.unmodifiableList(result);
		}

		/**
		 * @throws IllegalArgumentException if value is not one of the admitted values
		 */
		public static void checkArgument(List<Integer> admittedValues, int value) throws IllegalArgumentException {
			if (admittedValues == null || !admittedValues.contains(value)) {
				throw new IllegalArgumentException("value " + value + " not admitted, only " + admittedValues);
			}
		}

		public static byte setBitMask(byte value, byte mask, boolean set) {
			return (byte) (set ? value | mask : value & ~mask);
		}

		public static String toBitString(byte value) {
			StringBuilder sb = new StringBuilder(8);
			for (int bit = 7; bit >= 0; bit--) {
				sb.append((value >> bit) & 1);
			}
			return sb.toString();
		}
	}
}
