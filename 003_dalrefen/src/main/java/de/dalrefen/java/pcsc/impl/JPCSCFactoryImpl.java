/*
 * Lazily created singleton factory that hands out the platform-dependent JPCSC through
 * AbstractJUnoFactoryImpl. The implementation classes are listed in the annotation.
 */
package de.dalrefen.java.pcsc.impl;

import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.JUnoFactoryAnnotation;
import de.dalrefen.java.impl.AbstractJUnoFactoryImpl;
import de.dalrefen.java.pcsc.JPCSC;
import de.dalrefen.java.pcsc.JPCSCFactory;

/**
 * Factory implementation for getting the platform-dependent {@link JPCSC}.
 * 
 */
@JUnoFactoryAnnotation(value = {LinuxMacosJPCSC.class, WindowsJPCSC.class, MacJPCSC.class})
public final class JPCSCFactoryImpl extends AbstractJUnoFactoryImpl<JPCSC>
    implements JPCSCFactory {

  private static JPCSCFactoryImpl singleton = null;

  private JPCSCFactoryImpl(SystemEnum system) {
    super(JPCSC.class, system);
  }

  public static JPCSCFactory getFactory() {
    return getFactory(null);
  }

  // The system argument is used only when the singleton is first created. Later calls return the
  // existing instance whatever system they pass.
  public static synchronized JPCSCFactory getFactory(SystemEnum system) {
    if (singleton == null) {
      singleton = new JPCSCFactoryImpl(system);
    }
    return singleton;
  }

  // Clears the base factory state, then drops the singleton under the class lock that getFactory
  // uses. The next getFactory call therefore builds a fresh factory.
  @Override
  public synchronized void reset() {
    super.reset();
    synchronized (JPCSCFactoryImpl.class) {
      singleton = null;
    }
  }

}
