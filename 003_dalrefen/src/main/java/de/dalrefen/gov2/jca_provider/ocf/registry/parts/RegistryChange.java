/*
 * Declares the operations that modify registry contents. Each is gated by a lock object from the
 * caller and may throw IllegalAccessException or IllegalStateException. Entries can be added one
 * at a time or in bulk, removed, cleared, and replaced by object, ID, name or index. The contents
 * can also be stored and loaded.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.parts;

import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryWrapper;

import java.util.List;

public interface RegistryChange<E> 
{
  // *********************************************************** Methods
  
  EntryWrapper<E> add(Object lock, E entryobj)
      throws IllegalAccessException, IllegalStateException;

  List<EntryWrapper<E>> addAll(Object lock, List<E> entryobjList)
      throws IllegalAccessException, IllegalStateException;
  
  void remove(Object lock, E entryobj)
      throws IllegalAccessException, IllegalStateException;
  
  void removeAll(Object lock, List<E> entryobjList)
      throws IllegalAccessException, IllegalStateException;

  void clear(Object lock)
      throws IllegalAccessException, IllegalStateException;

  void change(Object lock, E oldEntryobj, E newEntryobj)
      throws IllegalAccessException, IllegalStateException;
  
  void changeByID(Object lock, String oldEntryID, E newEntryobj)
      throws IllegalAccessException, IllegalStateException;

  /**
   * Unlike every other method here, set also declares IllegalArgumentException besides the
   * exceptions shared by the rest.
   */
  void set(Object lock, int index, E newEntryobj)
      throws IllegalAccessException, IllegalStateException, IllegalArgumentException;

  void changeByName(Object lock, String oldEntryName, E newEntryobj)
      throws IllegalAccessException, IllegalStateException;

  void store(Object lock)
      throws IllegalAccessException, IllegalStateException;

  void load(Object lock)
      throws IllegalAccessException, IllegalStateException;

}
