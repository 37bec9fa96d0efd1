/*
 * The synchronisation choice each RegistryMode carries: never, synchronous or asynchronous.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.modes;

public enum SyncMode 
{
  NEVER,
  SYNCHRONOUS,
  ASYNCHRONOUS;
  
  
  
}
