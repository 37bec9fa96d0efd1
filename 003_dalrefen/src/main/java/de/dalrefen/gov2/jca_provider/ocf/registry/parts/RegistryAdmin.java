/*
 * Declares the registry lifecycle operations. Each takes a lock object from the caller and may
 * fail with IllegalAccessException or IllegalStateException.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.parts;

public interface RegistryAdmin<E> 
{
  // *********************************************************** Methods
  
  void open(Object lock)
      throws IllegalAccessException, IllegalStateException;

  void close(Object lock)
      throws IllegalAccessException, IllegalStateException;
  
  void destroy(Object lock)
      throws IllegalAccessException, IllegalStateException;
  
}
