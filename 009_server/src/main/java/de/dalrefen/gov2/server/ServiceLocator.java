/*
 * Looks up enterprise beans and their homes through JNDI, using two InitialContexts: context,
 * built from caller-supplied properties or the default environment, and localContext, which always
 * uses the default environment. Callers obtain instances through getInstance, which caches one
 * locator per name and property-map hash code. EJB3 lookups first rewrite the name into
 * java:global form and append "!" plus the interface name, while home lookups narrow results with
 * PortableRemoteObject. The per-instance flag haveAlreadyFoundEjbs is set by successful home
 * lookups, and it decides whether a later naming failure surfaces as an IllegalStateException or
 * as the original NamingException. Failures log class-loader chains, and environment dumps mask
 * the credentials value.
 */
package de.dalrefen.gov2.server;

import de.dalrefen.gov2.server.versioncache.LRUCache;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.jms.JMSException;
import javax.naming.CommunicationException;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for jndi access in local, jndi and ear-ejb environment.
 * 
 * <p>
 * Extended to support ejb3 lookup.
 */
public final class ServiceLocator {

	/**
	 * Debug checks in front of log calls keep the class-loader reports from being built when debug
	 * output is off.
	 */
	private static final Log LOG = LogFactory.getLog(ServiceLocator.class);

	/**
	 * Holds the properties given to init, or null when the default environment was used;
	 * logForensics prints them.
	 */
	private Properties props;
	/**
	 * Used by the remote lookups and as the fallback in getEjbHome.
	 */
	private InitialContext context = null;

	private ServiceLocator(String name) throws NamingException {
		this.name = name;

		init(null);
	}

	/**
	 * Stays false until a home lookup succeeds. Until then, home lookup failures become
	 * IllegalStateException; afterwards the NamingException is rethrown.
	 */
	private boolean haveAlreadyFoundEjbs = false;
	/**
	 * Both constructors call this before any lookup, because it assigns context and localContext.
	 * With null properties, both contexts use the default environment.
	 */
	private void init(Properties properties) throws NamingException {
		this.props = properties;
		if (properties == null) {
			context = new InitialContext();
		} else {
			// Each property is logged with the credentials value masked by valueForLog.
			if (LOG.isDebugEnabled()) {
				for (Map.Entry<Object, Object> entry : properties.entrySet()) {
					LOG.debug("Initial context property "
							+ entry.getKey()
							+ " has value: "
							+ valueForLog(entry.getKey(), entry.getValue()));
				}
			}
			context = new InitialContext(properties);
		}
		// localContext ignores the supplied properties, so lookups through it always use the
		// default environment.
		localContext = new InitialContext();
	}

	private ServiceLocator(Properties properties, String name)
			throws NamingException {
		this.name = name;
		init(properties);
	}

	/**
	 * @deprecated use getInstance(name, jndiProperties)
	 */
	@Deprecated
	public static synchronized ServiceLocator getInstance(String name)
			throws NamingException {
		// Each call builds a new locator and does not use LRU_CACHE.
		LOG.info("Call to getInstance without prior call to newInstance with name:"
				+ name);
		return new ServiceLocator(name);
	}

	/**
	 * Locators are keyed by name plus the hash code of their properties map, and access is guarded
	 * by locking on the cache itself.
	 */
	private static final LRUCache<String, ServiceLocator> LRU_CACHE = new LRUCache<String, ServiceLocator>();

	/**
	 * Create the different Service Locators. They differ in name. A given
	 * service locator with the supplied name must be used with the same
	 * properties every time.
	 * 
	 * The LRU_CACHE functions like a pool but is not cleared.
	 * 
	 * Accordingly, a given name for the jndi properties (i.e. the defintion of
	 * the application server) has to be used with the same JNDI properties.
	 * 
	 * @param name
	 *            name of the service locator
	 * @param jndiParams
	 *            jndi properties, or null for the default initial context
	 */
	public static ServiceLocator getInstance(String name, Map<String, String> jndiParams)
			throws NamingException {
		// Name "srv" without properties gives key "srv:". With a map whose hashCode is 42, the key
		// is "srv:42". Maps with equal entries have equal hash codes and so share a locator.
		String key = name
				+ ":"
				+ (jndiParams == null ? "" : Integer.toString(jndiParams
						.hashCode()));
		// Holding the lock across get and put means only one thread creates the locator for a key.
		// If the constructor throws NamingException, nothing is cached.
		synchronized (LRU_CACHE) {
			ServiceLocator result = LRU_CACHE.get(key);
			if (result == null) {
				if (jndiParams == null) {
					result = new ServiceLocator(name);
				} else {
					// The map is copied into a Properties because the InitialContext constructor
					// takes a Hashtable.
					Properties props = new Properties();
					props.putAll(jndiParams);
					result = new ServiceLocator(props, name);
				}
				LRU_CACHE.put(key, result);
			}
			return result;
		}
	}

	/**
	 * Look up an ejb in the same vm.
	 */
	public <T> T getEJB3Local(String objectName, Class<T> clazz)
			throws NamingException {
		// The lookup name is the rewritten name, "!", and the interface's full name. For example,
		// "app/Bean" with interface a.B becomes "java:global/app/Bean!a.B".
		String tmpObjectName = replaceJndiPrefix(objectName);

		Object lookupRes = null;
		try {
			lookupRes = getLocalInitialContext().lookup(
					tmpObjectName + "!" + clazz.getName());
		} catch (NamingException e) {
			// Logs the class-loader chains of the interface and of the thread context loader, then
			// rethrows the same exception.
			StringBuilder buf = new StringBuilder();
			buf.append("Lookup of ").append(tmpObjectName)
					.append(" failed with ").append(e);
			buf.append("\nClassloader of interface class: ");
			buf.append(getClassLoaderHierarchy(clazz.getClassLoader()));
			buf.append("\nTCCL: ");
			buf.append(getClassLoaderHierarchy(Thread.currentThread()
					.getContextClassLoader()));
			LOG.error(buf.toString(), e);
			throw e;
		}

		try {
			// A result of another type becomes a NamingException that names both the expected and
			// the actual class.
			if (!clazz.isInstance(lookupRes)) {
				throw new NamingException("The narrowed resource "
						+ tmpObjectName + " has the wrong type. Expected "
						+ clazz.getName() + " but got "
						+ lookupRes.getClass().getName());
			}
			return clazz.cast(lookupRes);
		} catch (ClassCastException e) {
			// The report adds the loader chain of the result's class, which shows whether the
			// interface was loaded twice by different loaders.
			StringBuilder buf = new StringBuilder();
			buf.append("Cannot cast object ");
			buf.append(tmpObjectName);
			buf.append(" of type ");
			buf.append(lookupRes.getClass().getName());
			buf.append(" to ");
			buf.append(clazz.getName());
			buf.append("\nClassloader of lookup result: ");
			buf.append(getClassLoaderHierarchy(lookupRes.getClass()
					.getClassLoader()));
			buf.append("\nClassloader of interface class: ");
			buf.append(getClassLoaderHierarchy(clazz.getClassLoader()));
			buf.append("\nTCCL: ");
			buf.append(getClassLoaderHierarchy(Thread.currentThread()
					.getContextClassLoader()));
			LOG.error(buf.toString(), e);
			throw e;
		}
	}

	/**
	 * All java lookup starts with 'java:'
	 */
	private String replaceJndiPrefix(String objectName) {
		// Examples: "java:comp/env/x" stays unchanged. "ejb:app/B" becomes "java:global/app/B"
		// with a warning. Both "app/B" and "/app/B" become "java:global/app/B".
		String tmpObjectName = null;
		if (objectName.startsWith("java:")) {
			tmpObjectName = objectName;
		} 
		else if (objectName.startsWith("ejb:")) {
			LOG.warn("The prefix 'ejb:' of the JNDI lookup name '" + objectName + "' is not supported any more. " +
					"Replace it by the prefix 'java:global'");
			// Strips the four characters of "ejb:" before the leading slash is ensured.
			tmpObjectName = objectName.substring(4);
			if (!tmpObjectName.startsWith("/")) {
				tmpObjectName = "/" + tmpObjectName;
			}
			tmpObjectName = "java:global" + tmpObjectName;
		}
		else {
			tmpObjectName = objectName;
			if (!tmpObjectName.startsWith("/")) {
				tmpObjectName = "/" + tmpObjectName;
			}
			tmpObjectName = "java:global" + tmpObjectName;
		}
		return tmpObjectName;
	}

	public <T> T getEJB3Remote(String objectName, Class<T> clazz)
			throws NamingException {

		// Works like getEJB3Local, but looks up through context, which may carry remote
		// properties.
		String tmpObjectName = replaceJndiPrefix(objectName);

		Object lookupRes = null;
		try {
			lookupRes = getInitialContext().lookup(tmpObjectName + "!" + clazz.getName());
		} catch (NamingException e) {
			StringBuilder buf = new StringBuilder();
			buf.append("Lookup of ").append(tmpObjectName)
					.append(" failed with ").append(e);
			buf.append("\nClassloader of interface class: ");
			buf.append(getClassLoaderHierarchy(clazz.getClassLoader()));
			buf.append("\nTCCL: ");
			buf.append(getClassLoaderHierarchy(Thread.currentThread()
					.getContextClassLoader()));
			// Only the exception's text enters the message, since the exception itself is not
			// passed to the logger.
			LOG.error(buf.toString());
			throw e;
		}

		try {
			Object narrowed = null;
			// application server type 2 hands out the lookup result without narrowing
			if(ApplicationServerTools.getApplicationServer() == 2) {
				narrowed = lookupRes;
			}
			else {
				// narrow either returns an object usable as clazz or throws ClassCastException,
				// which the handler below reports.
				narrowed = PortableRemoteObject.narrow(lookupRes,
						clazz);
				if (!clazz.isInstance(narrowed)) {
					throw new NamingException("The narrowed resource "
							+ tmpObjectName + " has the wrong type. Expected "
							+ clazz.getName() + " but got "
							+ narrowed.getClass().getName());
				}
			}
			return clazz.cast(narrowed);
		} catch (ClassCastException e) {
			StringBuilder buf = new StringBuilder();
			buf.append("ClassCastException while trying to narrow ").append(tmpObjectName)
					.append(" to ").append(clazz.getName());
			buf.append("\nClassloader of interface class: ");
			buf.append(getClassLoaderHierarchy(clazz.getClassLoader()));
			buf.append("\nTCCL: ");
			buf.append(getClassLoaderHierarchy(Thread.currentThread()
					.getContextClassLoader()));
			buf.append("\nJndi result classloader: ").append(getClassLoaderHierarchy(lookupRes.getClass().getClassLoader()))
				.append("\njndi result object").append(lookupRes.getClass().getName())
				.append("\n\nImplements");
			// Lists each interface the result class implements with its loader, to show which
			// loader supplied a mismatching type.
			for (Class<?> decalredInterface : lookupRes.getClass().getInterfaces()) {
				buf.append('\n').append(decalredInterface.getName());
				buf.append(" loaded by ").append(decalredInterface.getClassLoader()).append('\n');
			}
			LOG.error(buf.toString(), e);
			throw e;
		}
	}

	public EJBLocalHome getEjbLocalHome(String ejbName) throws NamingException {
		// Looks only in localContext, with no fallback to context.
		LOG.debug("try to find local home: " + ejbName);

		EJBLocalHome home = null;
		try {
			home = (EJBLocalHome) localContext.lookup(ejbName);
			// A null binding is turned into a NamingException so the catch below handles it like a
			// missing name.
			if (home == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Class Service Locator: Cant find Home Interface for EJB \""
							+ ejbName + "\"");
				}
				throw new NamingException("Could not get home for " + ejbName);
			}
		} catch (NamingException ex) {
			LOG.debug("Ejb not bound. Name: " + ejbName);
			// Before any success, every failure, including a null binding, becomes an
			// IllegalStateException.
			if (haveAlreadyFoundEjbs) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Can not lookup EJBName : " + ejbName);
				}
				throw ex;
			} else {
				throw new IllegalStateException(
						"It seams that there are no beans present so far.");
			}
		}
		// Reached only after a non-null home has been found.
		haveAlreadyFoundEjbs = true;
		return home;
	}

	public EJBHome getEjbHome(String ejbName, Class<?> remoteHomeClass)
			throws NamingException, IllegalStateException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("getEjbHome for name " + ejbName + "\n"
					+ "mapping to class " + remoteHomeClass.getName()
					+ "\nLoaded by "
					+ getClassLoaderHierarchy(remoteHomeClass.getClassLoader())
					+ "\nin ServiceLocator " + "'" + name + "'"
					+ "\nfrom ClassLoader "
					+ getClassLoaderHierarchy(getClass().getClassLoader())
					+ "\nCurrent Thread class loader: "
					+ getClassLoaderHierarchy(Thread.currentThread()
							.getContextClassLoader()));
		}

		EJBHome ejbHome = null;
		try {
			Object ob = null;
			try {
				// Any exception from the local lookup, not only a NamingException, triggers the
				// fallback to context. A NamingException from the fallback reaches the outer
				// catch.
				ob = localContext.lookup(ejbName);
			} catch (Exception e) {
				LOG.debug(ejbName + " not found in local context " + e);
				LOG.debug("Context:" + environmentForLog(context.getEnvironment()));
				ob = context.lookup(ejbName);
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Context lookup returned Object: "
						+ (ob == null ? "null" : ob.getClass().getName()));
			}

			// A ClassCastException from narrow is not caught here and propagates to the caller.
			ejbHome = (EJBHome) PortableRemoteObject.narrow(ob,
					remoteHomeClass);
		} catch (NamingException ex) {
			LOG.debug("Cannot get ejb home " + ex);
			if (haveAlreadyFoundEjbs) {
				// The environment and the local bindings are logged only once a home has been
				// found before.
				logForensics();
				throw ex;
			} else {
				throw new IllegalStateException(
						"Cannot find ejb home, may be ok if ejbs are not yet deployed "
								+ ex);
			}
		}

		// This check sits outside the try, so a null home throws NamingException whatever the
		// value of haveAlreadyFoundEjbs.
		if (ejbHome == null) {
			throw new NamingException("Could not get home for " + ejbName);
		}
		haveAlreadyFoundEjbs = true;
		return ejbHome;
	}

	/**
	 * At debug level only, logs the stored properties with credentials masked, then each root
	 * binding of localContext as name->class. The list call may itself throw NamingException.
	 */
	private void logForensics() throws NamingException {
		if (LOG.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder();
			if (props == null) {
				LOG.debug("No environment properties set");
			} else {
				for (Map.Entry<Object, Object> entry : props.entrySet()) {
					buf.append('\t').append(entry.getKey()).append(" := ")
							.append(valueForLog(entry.getKey(), entry.getValue())).append('\n');
				}
				LOG.debug("Environment properties:\n" + buf);
			}

			buf = new StringBuilder();
			NamingEnumeration<NameClassPair> rootEntries = localContext.list("");
			try {
				while (rootEntries.hasMoreElements()) {
					NameClassPair ncp = rootEntries.next();
					buf.append('\t').append(ncp.getName()).append("->")
							.append(ncp.getClassName()).append('\n');
				}
			} finally {
				// Closes the enumeration even if reading an entry fails.
				rootEntries.close();
			}
			LOG.debug("Local context mapping:\n" + buf.toString());
		}
	}

	/**
	 * Hides the value of the jndi credentials property in log output.
	 */
	private static Object valueForLog(Object key, Object value) {
		// Only the value stored under the credentials key is replaced, and all other values pass
		// through unchanged.
		return InitialContext.SECURITY_CREDENTIALS.equals(key) ? "****" : value;
	}

	/**
	 * Renders a jndi environment for log output with the credentials hidden.
	 */
	private static String environmentForLog(Hashtable<?, ?> environment) {
		if (environment == null) {
			return "null";
		}
		// Masks a copy so the context's own environment is left as it is.
		Hashtable<Object, Object> copy = new Hashtable<Object, Object>(environment);
		if (copy.containsKey(InitialContext.SECURITY_CREDENTIALS)) {
			copy.put(InitialContext.SECURITY_CREDENTIALS, "****");
		}
		return copy.toString();
	}

	public static String getClassLoaderHierarchy(ClassLoader loader) {
		StringBuilder buf = new StringBuilder();
		// Walks from the loader up through its parents. Loader A with parent B and no further
		// parent yields "A\nParent ClassLoader: B\n", and a null loader yields just "\n".
		for (ClassLoader cl = loader; cl != null; cl = cl.getParent()) {
			if (cl != loader) {
				buf.append("\nParent ClassLoader: ");
			}
			buf.append(cl);
		}
		buf.append('\n');
		return buf.toString();
	}

	/**
	 * Builds the loader report that getEjbRemoteHome logs on success and on a failed narrow. A
	 * null result is noted in place of a type.
	 */
	private String getClassloadingInfoOfLookup(String ejbName,
			Class<?> remoteHomeClass, Object lookupResult) {
		StringBuilder buf = new StringBuilder("Lookup result for: ");
		buf.append(ejbName).append('\n');
		if (lookupResult == null) {
			buf.append("No object to narrow (null)");
		} else {
			buf.append("Object to narrow: ");
			buf.append(lookupResult.getClass().getSimpleName());
		}

		buf.append("\nRequested object from ClassLoader\n");
		buf.append(getClassLoaderHierarchy(remoteHomeClass.getClassLoader()));
		buf.append('\n');

		if (lookupResult == null) {
			buf.append("Lookup returned null");
		} else {
			buf.append("Got object from\n").append(
					getClassLoaderHierarchy(lookupResult.getClass()
							.getClassLoader()));
		}

		buf.append("\nThis class was loaded by:\n").append(
				getClassLoaderHierarchy(getClass().getClassLoader()));

		buf.append("\nThe curent threads context class loader is ").append(
				getClassLoaderHierarchy(Thread.currentThread()
						.getContextClassLoader()));
		buf.append('\n');
		return buf.toString();
	}

	public EJBHome getEjbRemoteHome(String ejbName, Class<?> remoteHomeClass)
			throws NamingException, IllegalStateException {
		// Uses only context, with no attempt on localContext.
		LOG.debug("(start) getEjbHome( " + ejbName + " , <class>)");
		EJBHome ejbHome = null;
		try {
			LOG.debug("Context:" + environmentForLog(context.getEnvironment()));
			Object ob = context.lookup(ejbName);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Context lookup returned Object: "
						+ (ob == null ? "null" : ob.getClass().getName()));
			}
			try {
				// A failed narrow is logged with the loader report and rethrown. Because
				// ClassCastException is not a NamingException, it escapes both catches below.
				ejbHome = (EJBHome) PortableRemoteObject
						.narrow(ob, remoteHomeClass);
				if (LOG.isDebugEnabled()) {
					LOG.debug("GetEJBRemoteHome succeeded:\n"
							+ getClassloadingInfoOfLookup(ejbName,
									remoteHomeClass, ob));
				}
			} catch (ClassCastException e) {
				LOG.error("GetEJBRemoteHome failed:\n"
						+ getClassloadingInfoOfLookup(ejbName, remoteHomeClass,
								ob), e);
				throw e;
			}
		} catch (CommunicationException e) {
			LOG.error("Cannot communicate with the Naming service. Check your java.naming.provider.url: "
					+ context.getEnvironment().get(
							InitialContext.PROVIDER_URL));
			LOG.debug("We were loaded by: "
					+ getClassLoaderHierarchy(getClass().getClassLoader()));
			LOG.debug("Context class loader: "
					+ getClassLoaderHierarchy(Thread.currentThread()
							.getContextClassLoader()));
			throw e;
		} catch (NamingException ex) {
			LOG.debug("Cannot get ejb home " + ex);
			if (haveAlreadyFoundEjbs) {
				throw ex;
			} else {
				throw new IllegalStateException(
						"Cannot find ejb home, may be ok if ejbs are not jet deployed "
								+ ex);
			}
		}

		// A null home reaches this point, for example when the lookup returned null, and fails
		// with NamingException.
		if (ejbHome == null) {
			throw new NamingException("Could not get home for " + ejbName);
		}
		haveAlreadyFoundEjbs = true;
		return ejbHome;
	}

	/**
	 * Always built from the default environment by init.
	 */
	private InitialContext localContext;
	/**
	 * Appears in the cache key and in the debug output of getEjbHome.
	 */
	private final String name;

	public InitialContext getInitialContext() {
		return context;
	}

	public InitialContext getLocalInitialContext() {
		return localContext;
	}

	public void onException(JMSException jMSException) {
	}
}
