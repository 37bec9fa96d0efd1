package de.dalrefen.gov2.server.monitoring;

import de.dalrefen.gov2.server.ApplicationServerTools;

import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this class manages the connection to the MBeanServer
 * for the monitoring functionality
 */
class MonitoringConnection {

	private static final Log LOG = LogFactory.getLog(MonitoringConnection.class);
	
	/** jvm system property to turn monitoring off (on jvm startup). 
	 *  any value changing will not stop monitoring */
        static final String MONITORING_DISABLE_PROPERTY = "gov2.disable.monitoring";
	/** value of the property above. */
	private final boolean disabledBySysProperty = Boolean.getBoolean(
		MONITORING_DISABLE_PROPERTY);
	/** time to check error condition again */
	private static final long CHECK_INTERVAL = 10000l;
	
	/** mbean server of the current app server. can be null. */
	private final MBeanServer mBeanServer;
	/** to avoid jmx naming. */
	private final Map<String, ObjectName> objectNameByComponentName;
	/** sometimes the registrator mbean disappears */
	private final ObjectName registrator;
	/** initial state is that monitoring can be used. false=no/0 errors */
	private boolean inError = false;
	/** if in error, then check exact once in CHECK_INTERVAL msec again */
	private long checkAfter = 0;
	
	public MonitoringConnection() throws JMException {
		objectNameByComponentName = new HashMap<String, ObjectName>();
		registrator = new ObjectName("default:service=registrator");
		// When disabled, mBeanServer stays null for the life of this object.
		// initializeMonitoringMBean returns before using it, but getMBeanServer returns null.
		if (disabledBySysProperty) {
			LOG.info("Monitoring is permanently disabled.");
			mBeanServer = null;
		} else {
			mBeanServer = ApplicationServerTools.getCurrentMBeanServer();
		}
	}

	/**
	 * @return the mBeanServer
	 */
	public MBeanServer getMBeanServer() {
		return mBeanServer;
	}
	
	/**
	 *
	 * @param component the name of the component for which you want to
	 *  send monitoring data for
	 * @throws JMException
	 */
	private ObjectName initializeMonitoringMBean(String component)
				throws JMException {
		ObjectName result;
		ObjectName monitorObjectName;
		
		monitorObjectName = new ObjectName(
					"default:service=" + component);
		// Must come before any use of mBeanServer, which is null in this case.
		if (disabledBySysProperty) {
			return null;
		}
		final long now = System.currentTimeMillis();
		// Back-off after an error: lookups return null until CHECK_INTERVAL has passed. For
		// example, an error at t=1000 ms means no new check before t=11000 ms.
		if (inError && now < checkAfter) {
			return null;
		}
		// Every real check moves the next allowed check forward and clears the error; a failure
		// below sets it again.
		checkAfter = now + CHECK_INTERVAL;
		inError = false;
		// Without the registrator MBean no component MBean can be created.
		if(!mBeanServer.isRegistered(registrator)) {
			inError = true;
			result = null;
		} else if(!mBeanServer.isRegistered(monitorObjectName)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Creating and registering monitor MBean: " +
					monitorObjectName.getCanonicalName());
			}
			try {
				mBeanServer.invoke(registrator,
						"registerMonitoringMBean",
						new Object[] { component },
						new String[] {
							String.class.getName() });
				// Only a successful registration is cached. If the invoke fails, the name is still
				// returned, but it is not cached, so later lookups check again.
				objectNameByComponentName.put(component,
						monitorObjectName);
			} catch (JMException e) {
				inError = true;
			}
			result = monitorObjectName;
		} else {
			// Already registered names are returned but not cached, so each lookup repeats the
			// isRegistered check.
			result = monitorObjectName;
		}
		return result;
	}

	/**
	 * retrieve the ObjectName for a component from the internal map.
	 * 
	 * @param componentName
	 */
	public synchronized ObjectName getOName(String componentName)
					throws JMException {
        // A cache hit bypasses the disabled and back-off checks.
        ObjectName result = objectNameByComponentName.get(componentName);
		if(result == null) {
			result = initializeMonitoringMBean(componentName);
		}
		return result;
	}
	
	/**
	 * if the mbean for the given component disappeared
	 * we have to remove the old ObjectName and retry to 
	 * register simply this mbean again.
	 * @param component
	 */
	public synchronized void mBeanMissing(String component) {
		objectNameByComponentName.remove(component);
	}
}
