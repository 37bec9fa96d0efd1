package de.dalrefen.opencard.terminal.pcsc;

import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.java.pcsc.JPCSC;
import de.dalrefen.java.pcsc.impl.JPCSCFactoryImpl;
import de.dalrefen.jni.pcsc.PCSCException;
import de.dalrefen.opencard.terminal.SubCardTerminalFactory;
import de.dalrefen.opencard.terminal.bcs.OCFBCSTerminalFactory;
import de.dalrefen.userconf.UserConfigurationManager;
import de.dalrefen.userconf.impl.DefaultUserConfigurationManager;
import de.dalrefen.userconf.xml.DriverType;
import de.dalrefen.userconf.xml.DriversType;
import de.dalrefen.userconf.xml.SCConfiguration;
import de.dalrefen.userconf.xml.SCDriverTypes;
import de.dalrefen.userconf.xml.TerminalType;
import de.dalrefen.userconf.xml.TerminalsType;
import de.dalrefen.userconf.xml.UserConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link CardTerminalFactory} implementation using the JPCSC library.
 */
@SuppressWarnings("restriction")
public class JPCSCCardTerminalFactory implements SubCardTerminalFactory {

  private static final Log LOG =
      LogFactory.getLog(JPCSCCardTerminalFactory.class);

  /**
   * "any reader name" string: {@value} .
   */
  public static final String CATCH_ALL_NAME = "*";

  /**
   * Static, so every factory instance shares one JPCSC. Each constructor replaces it with the
   * implementation for the current system.
   */
  private static JPCSC jpcsc = null;

  public static void setJPCSC(JPCSC instance) {
    jpcsc = instance;
  }

  public JPCSCCardTerminalFactory() {
    setJPCSC(JPCSCFactoryImpl.getFactory().getImplementation(
        SystemEnum.getCurrentSystem().ordinal()));
  }

  public void createCardTerminals(CardTerminalRegistry ctr,
      String[] terminalInfo) throws CardTerminalException,
      IllegalArgumentException {

    LOG.debug("JPCSCCardTerminalFactory.createCardTerminals()...");

    List<String> pcscReaderList = null;

    // Names passed in are used as given, with no check that PC/SC knows them.
    if ((terminalInfo == null) || (terminalInfo.length == 0)) {
      pcscReaderList = listReaders();
    } else {
      pcscReaderList = Arrays.asList(terminalInfo);
    }

    // An empty reader list registers nothing and throws nothing.
    if (pcscReaderList != null && !pcscReaderList.isEmpty()) {

      // - if there is no UCM - add all
      if (ucm == null) {
        // ucm is static and set only by the four-argument createCardTerminals. Before that has
        // run, every reader is added without configuration.
        LOG.debug("add all: " + pcscReaderList);
        addAll(ctr, pcscReaderList);
        return;
      }

      // - if there is a UCM - consider names from xml
      else {

        // get UserConfigurationManager to work with Terminalxxx objects
        UserConfiguration uc = ucm.getConfiguration();
        SCConfiguration scConfiguration = uc.getSmartcard();

        DriversType driver = scConfiguration.getDrivers();
        List<DriverType> listDrivers = driver.getDriver();
        if (listDrivers != null && !listDrivers.isEmpty()) {

          // If the configuration lists no drivers at all, nothing is added. Otherwise a PC/SC
          // driver entry that is enabled is required.
          boolean pcscEnabled = false;
          for (DriverType dt : driver.getDriver()) {
            if (dt.getName() == SCDriverTypes.PCSC && dt.isEnabled()) {
              pcscEnabled = true;
              break;
            }
          }
          if (!pcscEnabled) {
            // PC/SC driver not enabled
            return;
          }

          TerminalsType tt = scConfiguration.getTerminals();
          if ((tt == null) || (tt.getTerminal() == null)
              || tt.getTerminal().isEmpty()) {
            // - if there no configured terminal - add all
            LOG.debug("add all (no terminals configured): " + pcscReaderList);
            addAll(ctr, pcscReaderList);
            return;
          } else {

            // - if there are card terminals configured with xml entries

            // catch all terminal found?
            boolean catchAll = false;

            // - evaluate and remove the catch all entry from the list of
            // configured terminals
            List<TerminalType> copyTerminalTypeList =
                new ArrayList<TerminalType>();
            // The loop walks the original list and removes from the copy, which avoids a
            // ConcurrentModificationException.
            copyTerminalTypeList.addAll(tt.getTerminal());
            for (TerminalType t : tt.getTerminal()) {
              // catch all definition found?
              if (CATCH_ALL_NAME.equals(t.getName())) {
                // - xml def. found

                // - if catch all terminal is found - remember it
                // either add all or add the ones with specified names
                if (t.isEnabled() && t.getTypes() != null
                    && t.getTypes().getPcsc() == null) {
                  LOG.debug("catch all terminal found: enabled, "
                      + "PC/SC not configured, so default enabled");
                  // This catch-all branch needs a non-null types element. An entry without one
                  // falls to the final branch and leaves catchAll as it was.
                  catchAll = true;
                } else if (t.isEnabled() && t.getTypes() != null
                    && t.getTypes().getPcsc() != null
                    && t.getTypes().getPcsc().isEnabled()) {
                  LOG
                  .debug("catch all terminal found: enabled, PC/SC configured and enabled");
                  catchAll = true;
                } else if (t.isEnabled() && t.getTypes() != null
                    && t.getTypes().getPcsc() != null
                    && !t.getTypes().getPcsc().isEnabled()) {
                  LOG
                  .debug("catch all terminal found: enabled, PC/SC disabled");
                  catchAll = false;
                } else {
                  LOG.debug("catch all terminal found: disabled");
                }

                // Every "*" entry is dropped from the matching list, whether enabled or not.
                copyTerminalTypeList.remove(t);
              }
            }

            // - add matching readers; every reader matching a configured
            // terminal is removed from the catch all list
            List<String> copyPcscReaderList = new ArrayList<String>();
            // Readers still in this copy after matching are the only candidates for the catch-all.
            copyPcscReaderList.addAll(pcscReaderList);
            for (String name : pcscReaderList) {

              // search for terminal name in xml configuration
              for (TerminalType t : copyTerminalTypeList) {
                // This is a prefix match on either name. For example, an entry named "Reader"
                // matches "Reader 01" as well as "Reader".
                if (name.equals(t.getName())
                    || name.startsWith(t.getName())
                    || (t.getTypes() != null && t.getTypes().getPcsc() != null
                    && t.getTypes().getPcsc().getName() != null && (name
                        .equals(t.getTypes().getPcsc().getName()) || name
                        .startsWith(t.getTypes().getPcsc().getName())))) {

                  // add conditions:
                  // - terminal name found in configuation
                  // - not used by BCS
                  // - terminal entry enabled
                  // - pcsc entry enabled
                  if (!OCFBCSTerminalFactory.isTerminalTypeInternalUsed(t)
                      && t.isEnabled() && t.getTypes() != null
                      && (t.getTypes().getPcsc() == null
                      || t.getTypes().getPcsc().isEnabled())) {
                    LOG.debug("add: " + name);
                    addInternalUsedTerminalType(t);

                    // Unlike addAll, this does not add the terminal to CardObjectRegistryImpl.
                    ctr.add(new JPCSCCardTerminal(name, "SHARED", t));

                    // The first enabled matching entry wins; later entries are not checked for
                    // this reader.
                    copyPcscReaderList.remove(name);
                    break;
                  } else {
                    // A disabled or BCS-used match still withholds the reader from the catch-all.
                    // The inner loop continues, so a later entry can still add it.
                    copyPcscReaderList.remove(name);
                  }
                }
              }

            }

            if (!copyPcscReaderList.isEmpty() && catchAll) {
              LOG.debug("add all: " + copyPcscReaderList);
              addAll(ctr, copyPcscReaderList);
            }

            return;
          }
        }
      }
    }
  }

  private void addAll(CardTerminalRegistry ctr, List<String> pcscReaderList)
      throws CardTerminalException {
    for (String name : pcscReaderList) {
      // Terminals added this way carry no TerminalType and are always opened in shared mode.
      CardTerminal terminal = new JPCSCCardTerminal(name, "SHARED", null);

      ctr.add(terminal);

      ((CardObjectRegistryImpl) CardObjectRegistryImpl.getInstance())
          .addTerminal(terminal);
    }
  }

  public void open() throws CardTerminalException {
    // there is no initialization necessary
  }

  public void close() throws CardTerminalException {
    // there is no shutdown necessary
  }

  private static List<String> listReaders() {
    String[] readers = null;

    // There are at most three attempts, and each failure uses one up. NullPointerException is
    // caught as well, for example when no JPCSC has been set yet.
    int retries = 3;
    while (readers == null && retries > 0) {
      try {
        long context = jpcsc.establishContext(0, null, null);
        try {
          readers = jpcsc.listReaders(context, null);
        } finally {
          jpcsc.releaseContext(context);
        }
      } catch (NullPointerException npe) {
      } catch (PCSCException pcsce) {
        // ignore
      }
      // retry a few times if establishing the context or listing the
      // readers failed
      retries--;
    }
    if (readers == null) {
      // After three failures this returns an empty list, so nothing gets registered.
      readers = new String[0];
    }

    List<String> result = new ArrayList<String>();

    result.addAll(Arrays.asList(readers));

    return result;
  }

  private static UserConfigurationManager ucm = null;

  public void createCardTerminals(CardTerminalRegistry ctr,
      UserConfigurationManager ucm, String[] terminalInfo,
      boolean onlyInitUserConfigurationManager) throws CardTerminalException,
      TerminalInitException {

    if (ucm == null) {
      try {
        // An IOException leaves ucm at its previous value, which may be null.
        JPCSCCardTerminalFactory.ucm = DefaultUserConfigurationManager.getManager();
      } catch (IOException e) {
      }
    } else {
      JPCSCCardTerminalFactory.ucm = ucm;
    }

    // Only the manager is stored; no terminals are created.
    if (onlyInitUserConfigurationManager) {
      return;
    }

    createCardTerminals(ctr, terminalInfo);
  }

  private static Map<TerminalType, Integer> internalUsedTerminalTypeMap =
      new HashMap<TerminalType, Integer>();

  private static List<TerminalType> externalUsedTerminalTypeList =
      new ArrayList<TerminalType>();

  /**
   * Adds a {@link TerminalType} which is used by this Factory to a
   * list of internal used TerminalTypes or increments a related counter. After successful adding this
   * {@link TerminalType} is marked as "internally used" which means that this {@link TerminalType}
   * is in use and not available for another factory, i.e., the
   * {@link OCFBCSTerminalFactory}.
   *
   * @param tt
   *          the TerminalType to be added to the internal list or counter.
   */
  public static synchronized void addInternalUsedTerminalType(TerminalType tt) {
    // Usage is counted per TerminalType (by equals/hashCode). Only the first use marks it as used
    // on the OCFBCS side.
    if (tt != null && internalUsedTerminalTypeMap.containsKey(tt)) {
      internalUsedTerminalTypeMap.put(tt, internalUsedTerminalTypeMap.get(tt)
          + 1);
    } else if (tt != null && !internalUsedTerminalTypeMap.containsKey(tt)) {
      internalUsedTerminalTypeMap.put(tt, 1);

      // internal use can not be used by external factory in the same time
      OCFBCSTerminalFactory.addExternalUsedTerminalType(tt);
    }
  }

  /**
   * Removes the related counter or the TerminalType from the list of internally used {@link TerminalType}s.
   * @param tt the TerminalType to be removed from the list or whose counter has to be decremented.
   */
  public static synchronized void removeInternalUsedTerminalType(
      TerminalType tt) {
    if (tt != null && internalUsedTerminalTypeMap.containsKey(tt)) {
      // Only the last release frees the type for the OCFBCS factory.
      if (internalUsedTerminalTypeMap.get(tt) == 1) {
        internalUsedTerminalTypeMap.remove(tt);

        // internal use can not be used by external factory in the same time
        OCFBCSTerminalFactory.removeExternalUsedTerminalType(tt);
      } else {
        internalUsedTerminalTypeMap.put(tt, internalUsedTerminalTypeMap.get(tt)
            - 1);
      }
    }
  }

  /**
   * Checks whether a given TerminalType is internally used, i.e. at least one {@link JPCSCCardTerminal}
   * is based on this terminal type.
   * @param tt the TerminalType to check.
   * @return 'true' - if one {@link JPCSCCardTerminal} is based on this TerminalType,
   *   'false' - if no {@link JPCSCCardTerminal} is based on this TerminalType.
   */
  public static synchronized boolean isTerminalTypeInternalUsed(TerminalType tt) {
    // A null argument gives false, since null is never inserted.
    return internalUsedTerminalTypeMap.containsKey(tt);
  }

  /**
   * Adds a {@link TerminalType} which is used by the {@link OCFBCSTerminalFactory} to a
   * list of {@link TerminalType}s. After successful adding this {@link TerminalType} is marked
   * as "externally used" which means that this {@link TerminalType} is in use and not available for
   * the {@link JPCSCCardTerminalFactory}.
   *
   * @param tt the TerminalType to be added to the list
   * @see OCFBCSTerminalFactory#isTerminalTypeInternalUsed(TerminalType)
   */
  public static synchronized void addExternalUsedTerminalType(TerminalType tt) {
    // The list holds each TerminalType at most once.
    if (tt != null && !externalUsedTerminalTypeList.contains(tt)) {
      externalUsedTerminalTypeList.add(tt);
    }
  }

  /**
   * Removes the {@link TerminalType} from the list of externally used {@link TerminalType}s.
   * @param tt the TerminalType to be removed from the list.
   */
  public static synchronized void removeExternalUsedTerminalType(
      TerminalType tt) {
    if (tt != null && externalUsedTerminalTypeList.contains(tt)) {
      externalUsedTerminalTypeList.remove(tt);
    }
  }

  /**
   * Clears the list with the internally or externally used {@link TerminalType}s.
   */
  public static synchronized void clearUsedTerminalTypesList() {
    // Both collections are cleared without notifying OCFBCSTerminalFactory.
    externalUsedTerminalTypeList.clear();
    internalUsedTerminalTypeMap.clear();
  }

}
