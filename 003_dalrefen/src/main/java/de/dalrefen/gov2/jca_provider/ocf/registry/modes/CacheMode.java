/*
 * Says whether a registry mode caches entries. Each constant holds one flag, which isCached
 * returns as is and isOnTheFly inverts.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.modes;

public enum CacheMode 
{
  CACHE (true),
  ON_THE_FLY (false);
  
  // *********************************************************** Members
  
  private boolean cached = false;
  
  // *********************************************************** Construct
 
  CacheMode(boolean acached)
  {
    cached = acached;
  }
  
  // *********************************************************** Methods

  public boolean isCached()
  {
    return cached;
  }
  
  /**
   * Always the negation of isCached.
   */
  public boolean isOnTheFly()
  {
    return !cached;
  }
     
}
