package de.dalrefen.java.ctapi.impl;

import de.dalrefen.common.ListUtil;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.Support;

public class LinuxMacosJCTAPI extends AbstractJCTAPI
{

	/**
	 * @throws IllegalArgumentException
	 *             if supported systems or supported versions are incorrect
	 */
	public LinuxMacosJCTAPI() throws IllegalArgumentException
	{
		// The systems are given as SystemEnum ordinals, so reordering SystemEnum changes these
		// ids. Every version is accepted.
		super(
				ListUtil.toList(new int[] { SystemEnum.LINUX.ordinal(),
						SystemEnum.MACOS.ordinal() }),
				Support.ALL_VERSIONS_LIST);
	}

}
