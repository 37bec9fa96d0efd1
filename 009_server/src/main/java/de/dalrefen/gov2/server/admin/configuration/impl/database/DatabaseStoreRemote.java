/*
 * EJB remote view of DatabaseStoreBusiness, the view DatabaseStore looks up.
 */
package de.dalrefen.gov2.server.admin.configuration.impl.database;

import javax.ejb.Remote;

@Remote
public interface DatabaseStoreRemote extends DatabaseStoreBusiness
{

}
