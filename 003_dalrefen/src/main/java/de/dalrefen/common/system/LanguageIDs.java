package de.dalrefen.common.system;

/**
 * Defines the language IDs used by
 * applications of the BOS project
 */
public interface LanguageIDs {

	/** the ID of the unknown language */
	public static final int ID_LANGUAGE_UNKNOWN = 0xFFFF;
	/** the ID of the english language */
	public static final int ID_LANGUAGE_EN = 0x0409;
	/** the ID of the french language */
	public static final int ID_LANGUAGE_FR = 0x040C;
	/** the ID of the german language */
	public static final int ID_LANGUAGE_DE = 0x0407;
	/** the ID of the spanish language */
	public static final int ID_LANGUAGE_ES = 0x040A;
	/** the ID of the italien language */
	public static final int ID_LANGUAGE_IT = 0x0410;

	/**
	 * returns the String representation of this object
	 */
	public String toString ();
}
