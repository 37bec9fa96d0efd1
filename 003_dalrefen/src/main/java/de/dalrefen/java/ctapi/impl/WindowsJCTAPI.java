package de.dalrefen.java.ctapi.impl;

import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.Support;

public class WindowsJCTAPI extends AbstractJCTAPI
{

	/**
	 * @throws IllegalArgumentException
	 *             if supported systems or supported versions are incorrect
	 */
	public WindowsJCTAPI() throws IllegalArgumentException
	{
		// Uses SystemEnum's WINDOWS_ALL list together with the all-versions list.
		super(SystemEnum.WINDOWS_ALL, Support.ALL_VERSIONS_LIST);
	}

}
