/*
 * Lists every supported combination of persistence, synchronisation and caching, so one value
 * picks a whole registry mode and three getters take it apart again. Each constant fixes one
 * PersistenceMode, one SyncMode and one CacheMode in its constructor, and nothing else assigns
 * those private fields. RegistryInfo.Util finds a constant by the mode name stored in the registry
 * content. Renaming a constant therefore changes which stored names resolve.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.modes;

public enum RegistryMode 
{
  /**
   * The two memory modes are the only ones that use SyncMode.NEVER. All eight persistent modes use
   * SYNCHRONOUS or ASYNCHRONOUS.
   */
  MEMORY_CACHE (PersistenceMode.MEMORY,
                SyncMode.NEVER,
                CacheMode.CACHE),
  MEMORY_ON_THE_FLY (PersistenceMode.MEMORY,
                     SyncMode.NEVER,
                     CacheMode.ON_THE_FLY),
  /**
   * The eight persistent constants cover every pairing of internal or external storage,
   * synchronous or asynchronous sync, and cache or on-the-fly, which gives 2 x 2 x 2.
   */
  PERSISTENT_INTERNAL_SYNCHRONOUS_CACHE (PersistenceMode.PERSISTENT_INTERNAL,
                                         SyncMode.SYNCHRONOUS,
                                         CacheMode.CACHE),
  PERSISTENT_EXTERNAL_SYNCHRONOUS_CACHE (PersistenceMode.PERSISTENT_EXTERNAL,
                                         SyncMode.SYNCHRONOUS,
                                         CacheMode.CACHE),
  PERSISTENT_INTERNAL_SYNCHRONOUS_ON_THE_FLY (PersistenceMode.PERSISTENT_INTERNAL,
                                              SyncMode.SYNCHRONOUS,
                                              CacheMode.ON_THE_FLY),
  PERSISTENT_EXTERNAL_SYNCHRONOUS_ON_THE_FLY (PersistenceMode.PERSISTENT_EXTERNAL,
                                              SyncMode.SYNCHRONOUS,
                                              CacheMode.ON_THE_FLY),
  PERSISTENT_INTERNAL_ASYNCHRONOUS_CACHE (PersistenceMode.PERSISTENT_INTERNAL,
                                          SyncMode.ASYNCHRONOUS,
                                          CacheMode.CACHE),
  PERSISTENT_EXTERNAL_ASYNCHRONOUS_CACHE (PersistenceMode.PERSISTENT_EXTERNAL,
                                          SyncMode.ASYNCHRONOUS,
                                          CacheMode.CACHE),
  PERSISTENT_INTERNAL_ASYNCHRONOUS_ON_THE_FLY (PersistenceMode.PERSISTENT_INTERNAL,
                                               SyncMode.ASYNCHRONOUS,
                                               CacheMode.ON_THE_FLY),
  PERSISTENT_EXTERNAL_ASYNCHRONOUS_ON_THE_FLY (PersistenceMode.PERSISTENT_EXTERNAL,
                                               SyncMode.ASYNCHRONOUS,
                                               CacheMode.ON_THE_FLY);
  
  // *********************************************************** Members
  
  private PersistenceMode persistenceMode = null; 
  private SyncMode syncMode = null;
  private CacheMode cacheMode = null;
  
  // *********************************************************** Construct

  RegistryMode(PersistenceMode a_persistenceMode,
               SyncMode        a_syncMode,
               CacheMode       a_cacheMode)
  {
    // No constant passes null, so the three getters always return non-null values.
    persistenceMode = a_persistenceMode;
    syncMode = a_syncMode;
    cacheMode = a_cacheMode;
  }

  // *********************************************************** Methods

  public PersistenceMode getPersistenceMode()
  {
    return persistenceMode;
  }
  
  public SyncMode getSyncMode()
  {
    return syncMode;
  }
  
  public CacheMode getCacheMode()
  {
    return cacheMode;
  }
}
