/*
 * EJB local view of DatabaseStoreBusiness, adding no methods.
 */
package de.dalrefen.gov2.server.admin.configuration.impl.database;

import javax.ejb.Local;

@Local
public interface DatabaseStoreLocal extends DatabaseStoreBusiness
{

}
