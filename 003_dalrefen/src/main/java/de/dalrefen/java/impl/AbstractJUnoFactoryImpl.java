package de.dalrefen.java.impl;

import de.dalrefen.common.ListUtil;
import de.dalrefen.common.TypeInstanceCountManager;
import de.dalrefen.common.Util;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.common.system.VersionEnum;
import de.dalrefen.java.JUno;
import de.dalrefen.java.JUnoFactory;
import de.dalrefen.java.JUnoFactoryAnnotation;
import de.dalrefen.java.JUnoNotFoundException;
import de.dalrefen.java.Support;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Basic implementation of a JUno factory
 * 
 */
public abstract class AbstractJUnoFactoryImpl<T extends JUno<?>> implements
    JUnoFactory<T> {

  private List<T> junoList = new ArrayList<T>();

  private SystemEnum system = null;

  @Override
  public final SystemEnum getSystem() {
    return this.system;
  }

  private Class<T> typeClass;

  /**
   * Constructor setting common variables
   * 
   * @param system
   *          system identifier to use, if null we will use our current system
   * @throws IllegalArgumentException
   *           for null parameter and parameters, that cannot be used for
   *           initialization, as for example annotations are missing
   */
  public AbstractJUnoFactoryImpl(Class<T> typeClass, SystemEnum system)
      throws IllegalArgumentException {
    super();
    if (typeClass == null) {
      throw new IllegalArgumentException("no type class defined");
    }
    this.typeClass = typeClass;
    this.system = system;
    // A null system falls back to the system detected at run time.
    if (this.system == null) {
      this.system = SystemEnum.getCurrentSystem();
    }
    Class<?> c = this.getClass();
    JUnoFactoryAnnotation implementationAnnotation = Util
        .findAnnotation(c, JUnoFactoryAnnotation.class);
    // The concrete factory must carry JUnoFactoryAnnotation, because its value lists the handler
    // classes that get instantiated.
    if (implementationAnnotation == null) {
      throw new IllegalArgumentException("no implementation annotation found "
          + "for factory: " + JUnoFactoryAnnotation.class.getName());
    }
    junoList = ListUtil.createNewInstanceList(typeClass,
        implementationAnnotation.value());
  }

  /**
   * addHandler(java.util.Class<? extends T> handlerClass)
   * 
   * <p>
   * add handler to available handler list
   * </p>
   * 
   * @param handlerClass
   */
  public final void addHandler(Class<? extends T> handlerClass) {
    // A null handler class is ignored without an error.
    if (handlerClass != null) {
      ListUtil.addNewInstance(junoList, handlerClass);
    }
  }

  /*
   * used to track, whether an implementation already has been delivered.
   */
  private List<T> deliveredImplementations = new ArrayList<T>();

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public final synchronized void releaseImplementation(T implementation) {
    // Releasing an instance that was never delivered does nothing. Only one tracked entry is
    // removed per call.
    if (deliveredImplementations.contains(implementation)) {
      deliveredImplementations.remove(implementation);
    }
  }

  @Override
  public final synchronized T getImplementation(int version)
      throws JUnoNotFoundException, IllegalArgumentException, IllegalStateException {
    Support bestSupport = Support.NOTHING;
    T result = null;
    // Version 0 is refused because it is the wildcard, and supports() returns NOTHING for it
    // anyway.
    if (version < 0) {
      throw new IllegalArgumentException(
          "version expected as value greater 0");
    }
    if (version == 0) {
      throw new IllegalArgumentException(
          "a real version has to be requested, 0 not permitted");
    }
    // The first VERSION match that is not yet delivered wins. If every match was delivered, result
    // is the last matching handler in the list. bestSupport only records weaker matches, to choose
    // the exception type.
    for (T juno : junoList) {
      Support support = juno.supports(system.ordinal(), version);
      if (support == Support.VERSION) {
        result = juno;
        // use juno as result only, if not already delivered to
        // somebody else, otherwise continue to search for a not delivered
        // handler.
        if (!deliveredImplementations.contains(juno)) {
          break;
        }
      } else {
        // track best found support information
        if (support.ordinal() > bestSupport.ordinal()) {
          bestSupport = support;
        }
      }
    }

    // check whether a matching implementation was found
    if (result != null) {
      /*
       * check expected instance limit
       */
      int instanceLimit = TypeInstanceCountManager.getManager().getInstanceLimit(typeClass)
          ;
      // A limit of 1 hands out the same instance with no tracking. Any other limit counts
      // deliveries, and an already delivered instance is added again. Example: with a limit of 2
      // and two tracked entries, the next call throws even if result is among them.
      if (instanceLimit != 1 && deliveredImplementations.size() >= instanceLimit) {
        throw new IllegalStateException("limit of "
            + result.getClass().getSimpleName() + " instances reached");
      }
      if (instanceLimit != 1) {
        deliveredImplementations.add(result);
      }
      return result;
    }
    // nothing found for requested system or version
    int systemOrdinal = system.ordinal();
    String systemName = system.getName();
    // NOTHING means no handler supported even the system.
    if (bestSupport == Support.NOTHING) {
      // not even the system was supported, not even by a wildcard implementation
      throw new JUnoNotFoundException(systemOrdinal, systemName);
    } else {
      // in this case version didn't match
      String versionName = VersionEnum.values()[version].getName();
      throw new JUnoNotFoundException(systemOrdinal, systemName, version,
          versionName);
    }
  }

  @Override
  public synchronized void reset() {
    // Only the delivery tracking is cleared, and the handler list is kept.
    deliveredImplementations.clear();
  }

}
