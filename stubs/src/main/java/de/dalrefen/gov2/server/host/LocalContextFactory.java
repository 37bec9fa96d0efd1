/*
 * Stand-in for the JNDI naming service of an application server: an in-memory name space shared by
 * the whole VM. Select it with java.naming.factory.initial=de.dalrefen.gov2.server.host.LocalContextFactory;
 * the server start (de.dalrefen.gov2.server.ServerStart) binds its data source and JMS objects in it.
 */
package de.dalrefen.gov2.server.host;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class LocalContextFactory implements InitialContextFactory {

	@Override
	public Context getInitialContext(final Hashtable<?, ?> environment) {
		return new LocalContext(environment);
	}
}
