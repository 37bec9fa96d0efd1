/*
 * Declares how ObjectRegistryListener instances are registered. Adding and removing need the
 * caller's lock object, while isListener checks membership without one.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.parts;

import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryListener;

public interface RegistryListener<E> 
{
  // *********************************************************** Methods
  
  // event listeners

  void addListener(Object lock, ObjectRegistryListener<E> listener)
           throws IllegalAccessException, IllegalStateException;

  void removeListener(Object lock, ObjectRegistryListener<E> listener)
           throws IllegalAccessException, IllegalStateException;

  boolean isListener(ObjectRegistryListener<E> listener);

}
