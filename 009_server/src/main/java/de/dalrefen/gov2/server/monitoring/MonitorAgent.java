package de.dalrefen.gov2.server.monitoring;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides all necessary methods to set up and register monitoring on
 * a {@link NotificationListener} instance or automatically send monitoring data
 * to the communication component of your application.
 */
public final class MonitorAgent {

	private static final Log LOG = LogFactory.getLog(MonitorAgent.class);
	/**
	 * Created eagerly at class load, so the constructor, including the MBean server lookup and the
	 * property read, runs exactly once.
	 */
	private static final MonitorAgent INSTANCE = new MonitorAgent();
	private final MonitorGaugeListener monitorListener;
	private MonitoringConnection connection;
	private final boolean exceptCounters;
	private final Map<Monitor, String> pendingMonitors = new HashMap<Monitor, String>();

	private MonitorAgent() {
		LOG.debug("creating MonitorAgent instance");
		monitorListener = new MonitorGaugeListener();
		try {
			connection = new MonitoringConnection();
		} catch (JMException e) {
			LOG.error("cannot init monitoring system: ", e);
		}
		// Counter filtering is on only when the disable property is exactly "exceptCounters".
		// MonitoringConnection reads the same property with Boolean.getBoolean, which is true only
		// for "true", so this value filters counters without disabling monitoring.
		exceptCounters = "exceptCounters".equals(System.getProperty(MonitoringConnection.MONITORING_DISABLE_PROPERTY, "false"));
	}
	
    /**
     * Use this method to get the singleton instance of this class
     * @return instanceof this class
     */
	public static MonitorAgent getInstance() {
		return INSTANCE;
	}

	/** Initialize the monitoring Interface.
	 * @param component Component name in which you retrieved the monitoring MBean
	 * @throws JMException
	 */
	public void initializeMonitoringMBean(String component) throws JMException {
		connection.getOName(component);
	}

	/** 
	 * Use this method to send your own monitoring data to the communication
	 * component
	 * @param mondata {@link MonitoringData}
	 * @see #initializeMonitoringMBean(String) 
	 */
	public void send(MonitoringData mondata) {
		// Monitors whose registration failed earlier are retried on every MonitoringData send, so
		// they get registered once the component MBean becomes reachable. sendMessage does not
		// retry them.
		synchronized (pendingMonitors) {
			if(!pendingMonitors.isEmpty()) {
				registerPendingMonitors();
			}
		}
		send(mondata.getComponent(), "receive", mondata);
	}
	
	/**
	 * Use this method to send your own monitoring data to the communication
	 * component
	 * @param msg {@link MsgDTO}
	 * @see #initializeMonitoringMBean(String) 
	 */
	public void sendMessage(MsgDTO msg) {
		send(msg.getComponent(), "receiveErrorMsg", msg);		
	}
	
	/**
	 * dispatcher method to send monitoring data
	 * @return <code>true</code> in case of success and <code>false</code> otherwise 
	 */
	private boolean send(String component, String operationName, Object param) {
		// With counter filtering on, only MonitoringData that keeps or resets the current counter
		// is forwarded; other data is dropped and reported as not sent. Monitors and MsgDTO are
		// not MonitoringData and always pass.
		if (exceptCounters && param instanceof MonitoringData) {
			MonitoringData md = (MonitoringData) param;
			if (!md.isKeepCurrentCounter() && !md.isResetCounter()) {
				return false;
			}
		}
		try {
			// getOName returns null while monitoring is disabled or in its error back-off, which
			// falls through to return false.
			ObjectName monitorObjname = connection.getOName(component);
			if (monitorObjname != null) {
				connection.getMBeanServer().invoke(monitorObjname,
						operationName, new Object[]{param}, null);
				return true;
			}
		} catch (InstanceNotFoundException e) {
			LOG.warn("Monitoring mBean for component " 
					+ component + " disappeared.");
			// Forgetting the cached name makes the next getOName check the server and register the
			// MBean again.
			connection.mBeanMissing(component);
		} catch (Exception ex) {
			LOG.error("Problem with monitoring mbean for component " 
					+ component + ": ", ex);
		}
		// Reached on every failure path, not only when monitoring is disabled.
		if (LOG.isDebugEnabled()) {
			LOG.debug("send() - Monitoring is disabled. Following data "
					+ "not send: " + param);
		}
		return false;
	}
	
	/**
	 * Use this method to register a {@link NotificationListener} instance to get monitoring events
	 * @param listener instance of the {@link NotificationListener}
	 * @param escalationDTO {@link EscalationDTO}
	 */
	public void setGaugeMonitorListener(NotificationListener listener,
			EscalationDTO escalationDTO) {
		LOG.debug("start setGaugeMonitor");
		String component = MonitoringData.compressKey(escalationDTO.getParmeterDto().getComponent());
		int min = escalationDTO.getMin();
		int max = escalationDTO.getMax();
		Monitor mon = null;
		// A minimum of Integer.MIN_VALUE means there is no lower bound, so only the maximum is
		// monitored.
		if (min == Integer.MIN_VALUE) {
			mon = new MaximumMonitor(escalationDTO.getParmeterDto(), listener, max);
		} else {
			mon = new MinMaxMonitor(escalationDTO.getParmeterDto(), listener,
					min, max);
		}
		// The monitor is queued before the attempt, so a failed registration stays pending and is
		// retried on later sends.
		synchronized (pendingMonitors) {
			pendingMonitors.put(mon, component);
			registerPendingMonitors();
		}
	}
	
	/**
	 * Trying to register all monitors which could not be registered
	 * in former tries.
	 */
	private void registerPendingMonitors() {
		// Successful monitors are collected and removed after the loop. Removing them from the map
		// while iterating its entrySet would throw ConcurrentModificationException.
		synchronized (pendingMonitors) {
			Set<Monitor> registered = new HashSet<Monitor>();
			for(Map.Entry<Monitor,String> entry: pendingMonitors.entrySet()) {
				if(send(entry.getValue(), "setMonitor", entry.getKey())) {
					registered.add(entry.getKey());
				}
			}
			for(Monitor mon: registered) {
				pendingMonitors.remove(mon);
			}
		}
	}

	/**
	 * Use this method to register our monitoring {@link NotificationListener} to get monitoring events
	 * @param escalationDTO
	 */
	public void setGaugeMonitorListener(EscalationDTO escalationDTO) {
		setGaugeMonitorListener(monitorListener, escalationDTO);
	}
}
