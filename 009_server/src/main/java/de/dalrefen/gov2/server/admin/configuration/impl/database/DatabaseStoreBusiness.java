/*
 * Operations that DatabaseStore delegates to: history, name and version lookups for a component
 * key, reading and writing one configuration as text, and a notification after a write.
 * DatabaseStore treats a null from readFromDatabase as a missing document and calls
 * fireConfigurationStored after each writeToDatabase.
 */
package de.dalrefen.gov2.server.admin.configuration.impl.database;

import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;

import java.util.Date;
import java.util.SortedSet;

public interface DatabaseStoreBusiness
{

  SortedSet<VersionInformationEntry> getConfigHistory( ComponentKey inpComponentKey );

  SortedSet<String> getConfigNames( ComponentKey inpComponentKey );

  VersionInformationEntry getLatestVersion( ComponentKey inpComponentKey );

  VersionInformationEntry getLatestVersionByName( ComponentKey inpComponentKey, String inpConfigName );

  VersionInformationEntry getVersionInformationByDate( ComponentKey inpComponentKey, Date inpDate );

  VersionInformationEntry getVersionInformationByNameAndDate( ComponentKey inpComponentKey, String inpName, Date inpDate );

  String readFromDatabase( ComponentKey inpComponentKey, VersionInformationEntry inpVersionInformationEntry );

  void writeToDatabase( ComponentKey inpComponentKey, VersionInformationEntry inpVersionInformationEntry, String inpDocumentString );

  void fireConfigurationStored( ComponentKey inpComponentKey, VersionInformationEntry inpVersionInformationEntry );

}
