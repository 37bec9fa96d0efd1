package de.dalrefen.gov2.server.admin.mbean;

import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.impl.database.DatabaseStoreRemote;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.SortedSet;

import javax.ejb.EJB;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet which instanciates MBeans through a public constructor taking a
 * <code>de.dalrefen.gov2.server.admin.configuration.impl.database.DatabaseStoreRemote</code>
 * and passes the database store to it. If the MBean does not provide such a
 * constructor, the original
 * {@link de.dalrefen.gov2.server.admin.mbean.RegisterMBeanServlet} method is
 * called.
 */
public class RegisterMBeanServletWithDataBase extends RegisterMBeanServlet {
	private static final long serialVersionUID = 1L;
	private static final Log LOG = LogFactory
			.getLog(RegisterMBeanServletWithDataBase.class);

	/**
	 * The store is injected by its global JNDI name before init runs.
	 */
	@EJB(mappedName = "java:global/05_GovServerCommon/DatabaseStore/DatabaseStoreBean!de.dalrefen.gov2.server.admin.configuration.impl.database.DatabaseStoreRemote")
	private DatabaseStoreRemote databaseStore;

	public RegisterMBeanServletWithDataBase() {
		super();
		LOG.debug("(start) RegisterMBeanServletWithDataBase()");
	}

	@Override
	public void init() throws ServletException {
		LOG.debug("(init) RegisterMBeanServletWithDataBase()");

		// Accesses the database store before the MBean is registered
		final SortedSet<VersionInformationEntry> dbstore = databaseStore
				.getConfigHistory(ComponentKey.GLOBAL_CONFIGURATION);
		// The returned history is not used. If the store is missing or the call fails, init stops
		// here, before super.init registers any MBean.
		dbstore.size();
		super.init();
	}

	/**
	 * @see de.dalrefen.gov2.server.admin.mbean.RegisterMBeanServlet#createMBean(java.lang.String)
	 */
	@Override
	protected Object createMBean(String className)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, IllegalArgumentException,
			InvocationTargetException {
		final Class<?> clazz = Class.forName(className);
		// The first public one-argument constructor whose parameter accepts a DatabaseStoreRemote
		// is used; a parameter of type Object also matches. getConstructors has no fixed order, so
		// with several matches the choice is not fixed.
		for (final Constructor<?> constructor : clazz.getConstructors()) {
			if ((constructor.getParameterTypes().length == 1)
					&& constructor.getParameterTypes()[0]
							.isAssignableFrom(DatabaseStoreRemote.class)) {
				return constructor.newInstance(databaseStore);
			}
		}

		// Without such a constructor, the public no-argument constructor is used.
		return super.createMBean(className);
	}

}
