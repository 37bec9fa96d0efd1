package de.dalrefen.common.system;

import de.dalrefen.common.HexUtil;
import de.dalrefen.common.StringRepresentableEnum;

import java.util.Locale;

/**
 *	Defines available Bos-Application languages.
 *	<p> The idea is here to reduce the complexity
 *	by hiding the language IDs into this enum
 */
public enum LanguageEnum
	implements LanguageIDs, LanguageConstants, StringRepresentableEnum {

	/** the values */
	UNKNOWN ("UNKNOWN", LOCALE_UNKNOWN, ID_LANGUAGE_UNKNOWN),
	GERMAN ("GERMAN", Locale.GERMAN, ID_LANGUAGE_DE),
	ENGLISH ("ENGLISH", Locale.ENGLISH, ID_LANGUAGE_EN),
	FRENCH ("FRENCH", Locale.FRENCH, ID_LANGUAGE_FR),
	SPANISH ("SPANISH", LOCALE_ES, ID_LANGUAGE_ES),
	ITALIAN ("ITALIAN", Locale.ITALIAN, ID_LANGUAGE_IT)
	;

	/** the language name as string value */
	private String name = null;
	/** the language id */
	private int id = 0;
	/** the locale */
	private Locale locale = null;

	/**
	 * constructor
	 * @param name
	 * @param locale
	 * @param id
	 */
	private LanguageEnum (String name,
						  Locale locale,
						  int id) {

		// Checked when the enum class initializes, so a null or empty argument here makes the
		// class itself fail to load.
		if (name == null) {
			throw new IllegalArgumentException ("name expected, but null");
		}
		else if (name.length() == 0) {
			throw new IllegalArgumentException ("name expected, but empty");
		}

		if (locale == null) {
			throw new IllegalArgumentException ("locale expected, but null");
		}
		
		this.name = name;
		this.locale = locale;
		this.id = id;
	}

	/**
	 * returns the name of this language
	 * @return
	 */
	public String getName () {
		return this.name;
	}

	/**
	 * returns the id of this language
	 * @return
	 */
	public int getID () {
		return this.id;
	}

	/**
	 * returns the locale of this language
	 * @return
	 */
	public Locale getLocale () {
		return this.locale;
	}

	/**
	 * returns the String representation of this object
	 */
	public String toString () {
		return super.toString () + "(name: " + this.name + ", locale: " + this.locale + ", ID: " + HexUtil.hexify (this.id) + ")";
	}

	/**
	 * returns the enum of the given language id.
	 * If the given id is out of this range of this enums,
	 * the unknown language will be returned
	 * @param id
	 * @return the enum of the given id
	 */
	public static LanguageEnum getByID (int id) {
		// Linear scan in declaration order; the first constant with an equal id wins, so ids must
		// stay unique. Any id not listed, including ID_LANGUAGE_UNKNOWN, gives UNKNOWN.
		LanguageEnum result = null;

		LanguageEnum[] languages = LanguageEnum.values ();

		for (int i = 0; i < languages.length; i++) {
			if (languages[i].getID () == id) {
				result = languages[i];
				break;
			}
		}

		if (result == null) {
			result = UNKNOWN;
		}

		return result;
	}

	/**
	 * returns the enum of the given language code.
	 * If the given language code is out of this range of this enums,
	 * the unknown language will be returned
	 * @param languageCode
	 * @return the enum of the given language code
	 */
	public static LanguageEnum getByLanguageCode (String languageCode) {
		LanguageEnum result = null;

		LanguageEnum[] languages = LanguageEnum.values ();
		
		for (int i = 0; i < languages.length; i++) {
			// Compares against the locale's language code, e.g. "de" for GERMAN. Matching is
			// case-sensitive, and a null code never matches, so it yields UNKNOWN.
			if (languages[i].getLocale().getLanguage().equals(languageCode)) {
				result = languages[i];
				break;
			}
		}
		
		if (result == null) {
			result = UNKNOWN;
		}
		
		return result;
	}
}
