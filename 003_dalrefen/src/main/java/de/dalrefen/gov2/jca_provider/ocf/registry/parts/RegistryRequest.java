/*
 * Declares the read-side queries of a registry: lists of names and IDs, lookup of single entries
 * by name, ID or index, filtering, size and change tracking. The lookup and listing methods
 * declare IllegalStateException, while size, isEmpty, hasContentChanged and the three contains
 * checks declare none.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.parts;

import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryFilter;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryWrapper;

import java.util.List;

public interface RegistryRequest<E> 
{
  // *********************************************************** Methods
  
  // request of list of entries / names / IDs

  List<String> getNameList()
               throws IllegalStateException;

  List<String> getIDs()
               throws IllegalStateException;

  // request of single entries

  E getByName(String entryName)
       throws IllegalStateException;
  
  E getByID(String entryID)
       throws IllegalStateException;

  /**
   * getName and getID map an entry object back to its name or ID, the reverse of getByName and
   * getByID.
   */
  String getName(E entryobj)
       throws IllegalStateException;
  
  String getID(E entryobj)
       throws IllegalStateException;
  
  // single requests

  int size();

  boolean isEmpty();


  //--- change tracking ---
  
  boolean hasContentChanged();

  
  // indexed requests
  
  E get(int index)
       throws IllegalStateException, IllegalArgumentException;

  // filtered requests

  List<E> get(EntryFilter<E> filter)
          throws IllegalStateException;

  // internal requests

  EntryWrapper<E> getWrapper(E entryobj)
                    throws IllegalStateException;

  List<E> getEntryList()
                     throws IllegalStateException;

  boolean contains(E entryobj);

  boolean containsName(String entryName);
  
  boolean containsID(String entryID);

}
