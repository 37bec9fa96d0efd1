/*
 * Lazily created singleton factory for JCTAPI. The annotation lists LinuxMacosJCTAPI and
 * WindowsJCTAPI as candidate implementations for AbstractJUnoFactoryImpl.
 */
package de.dalrefen.java.ctapi.impl;

import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.JUnoFactoryAnnotation;
import de.dalrefen.java.ctapi.JCTAPI;
import de.dalrefen.java.ctapi.JCTAPIFactory;
import de.dalrefen.java.impl.AbstractJUnoFactoryImpl;

@JUnoFactoryAnnotation(
{ LinuxMacosJCTAPI.class, WindowsJCTAPI.class })
public final class JCTAPIFactoryImpl
		extends
		AbstractJUnoFactoryImpl<JCTAPI>
		implements
		JCTAPIFactory
{

	private static JCTAPIFactoryImpl SINGLETON = null;

	private JCTAPIFactoryImpl(SystemEnum _system)
	{
		super(JCTAPI.class, _system);
	}

	// Passes null as the system.
	public static JCTAPIFactory getFactory()
	{
		return JCTAPIFactoryImpl.getFactory(null);
	}

	// Only the first call's system is used; later calls return the existing instance and ignore
	// their argument.
	public static synchronized JCTAPIFactory getFactory(final SystemEnum _system)
	{
		if (JCTAPIFactoryImpl.SINGLETON == null)
		{
			JCTAPIFactoryImpl.SINGLETON = new JCTAPIFactoryImpl(_system);
		}
		return JCTAPIFactoryImpl.SINGLETON;
	}

}
