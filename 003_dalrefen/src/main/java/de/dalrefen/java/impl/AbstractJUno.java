package de.dalrefen.java.impl;

import de.dalrefen.common.ListUtil;
import de.dalrefen.java.JUno;
import de.dalrefen.java.Support;
import de.dalrefen.jni.NativeException;

import java.util.List;

/**
 * 
 * Basic implementation of JUno interface
 * 
 */
public abstract class AbstractJUno<T extends NativeException> implements JUno<T> {

  private List<Integer> supportedSystemList = null;

  private List<Integer> supportedVersionList = null;

  /**
   * constructor with system and version information
   * 
   * @param supportedSystemList
   *          list of supported systems, 0 is used as wildcard for all systems
   * @param supportedVersionList
   *          list of supported versions, 0 is used as wildcard for all versions
   * @throws IllegalArgumentException
   *           if a list is not defined or null elements are part of any list
   */
  public AbstractJUno(List<Integer> supportedSystemList,
      List<Integer> supportedVersionList) throws IllegalArgumentException {
    super();
    // Null lists and null entries are rejected before the range loops, because unboxing a null
    // Integer in the comparison would throw NullPointerException instead.
    if (supportedSystemList == null || supportedSystemList.size() == 0) {
      throw new IllegalArgumentException(
          "list of supported systems must not be null or empty");
    }
    if (supportedVersionList == null || supportedVersionList.size() == 0) {
      throw new IllegalArgumentException(
          "list of supported versions must not be null or empty");
    }
    if (supportedSystemList.contains(null)) {
      throw new IllegalArgumentException(
          "null entry not permitted at list of supported systems");
    }
    if (supportedVersionList.contains(null)) {
      throw new IllegalArgumentException(
          "null entry not permitted at list of supported versions");
    }

    // Only negative values are refused, since 0 stays valid as the wildcard for all systems or
    // versions.
    for (Integer system : supportedSystemList) {
      if (system < 0) {
        throw new IllegalArgumentException(
            "entry not permitted at list of supported systems: "
                + system
                + " is less "
                + 0);
      }
    }

    for (Integer version : supportedVersionList) {
      if (version < 0) {
        throw new IllegalArgumentException(
            "entry not permitted at list of supported versions: "
                + version
                + " is less "
                + 0);
      }
    }

    this.supportedSystemList = ListUtil
        .createUnmodifableCopy(supportedSystemList);
    this.supportedVersionList = ListUtil
        .createUnmodifableCopy(supportedVersionList);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Support supports(int system, int version) {
    Support result = Support.NOTHING;
    // A requested system or version of 0 or less never matches, even against a wildcard entry. The
    // version is checked only after the system matched, so SYSTEM means the system matched and the
    // version did not. Example: systems [0], versions [3]: supports(2,3) is VERSION, supports(2,4)
    // is SYSTEM, and supports(0,3) is NOTHING.
    if (system > 0 && version > 0
        && (supportedSystemList.contains(0) || supportedSystemList
            .contains(system))) {
      result = Support.SYSTEM;
      if (supportedVersionList.contains(0)
          || supportedVersionList.contains(version)) {
        result = Support.VERSION;
      }
    }
    return result;
  }
}
