package de.dalrefen.common.system;

import java.util.Locale;

/**
 * Constants for language names and locales.
 * 
 */
public interface LanguageConstants {

    /**
     * Name of language type unknown.
     */
    public static final String NAME_LANGUAGE_UNKNOWN = "UNKNOWN";
    /**
     * Name of language type english.
     */
    public static final String NAME_LANGUAGE_EN = "ENGLISH";
    /**
     * Name of language type french.
     */
    public static final String NAME_LANGUAGE_FR = "FRENCH";
    /**
     * Name of language type german.
     */
    public static final String NAME_LANGUAGE_DE = "GERMAN";
    /**
     * Name of language type spanish.
     */
    public static final String NAME_LANGUAGE_ES = "SPANISH";
    /**
     * Name of language type italian.
     */
    public static final String NAME_LANGUAGE_IT = "ITALIAN";

    /**
     * Language type unknown.
     */
    public static final Locale LOCALE_UNKNOWN = new Locale(NAME_LANGUAGE_UNKNOWN);
    /**
     * Language type spanish.
     */
    public static final Locale LOCALE_ES = new Locale("es");

    /**
     * Declaring toString here adds no obligation, since every implementing class already inherits
     * a public toString from Object.
     */
    @Override
    String toString();
}
