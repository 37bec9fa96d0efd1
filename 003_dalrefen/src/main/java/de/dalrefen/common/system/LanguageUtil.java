package de.dalrefen.common.system;

/**
 * class of assistance methods to the system language
 */
public final class LanguageUtil {

	private LanguageUtil() {
	}

	/**
	 * @return LanguageEnum of the current language.
	 */
	public static LanguageEnum getCurrentLanguage() {
		// An unsupported user language yields UNKNOWN, never null.
		String sysLang = SystemPropertyUtil.getUserLanguage();
		return LanguageEnum.getByLanguageCode(sysLang);
	}
}
