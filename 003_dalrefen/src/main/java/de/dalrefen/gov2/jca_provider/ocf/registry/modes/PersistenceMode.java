/*
 * Describes where registry content is kept. Each constant carries a persistent flag and an
 * internal flag, and getPersistenceModeByName maps a constant's exact name back to it.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.modes;

public enum PersistenceMode 
{
  MEMORY (false, false),
  PERSISTENT_INTERNAL (true, true),
  PERSISTENT_EXTERNAL (true, false);
  
  // *********************************************************** Members
  
  private boolean persistent = false;
  private boolean internal = false;
  
  // *********************************************************** Construct

  PersistenceMode(boolean apersistent, boolean aInternal)
  {
    persistent = apersistent;
    internal = aInternal;
  }
 
  // *********************************************************** Methods

  public boolean isPersistent()
  {
    return persistent;
  }
  
  public boolean isInternal()
  {
    return internal;
  }
  
  public boolean isExternal()
  {
    // MEMORY has internal set to false, so it reports external as true even though it is not
    // persistent.
    return !internal;
  }
  
  // *********************************************************** I/O

  public static PersistenceMode getPersistenceModeByName(String persistenceModeName)
  {
    // Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
    return Enum.valueOf(PersistenceMode.class, persistenceModeName);
  }
}
