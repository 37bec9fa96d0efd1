/*
 * Forwards cache hit, miss and drop events to the monitoring agent by sending the MonitoringData
 * token given for that kind of event. A kind whose token is null is skipped, so an instance
 * without tokens reports nothing. CacheStatistics starts with such an instance until
 * setMonitoringStrategy replaces it.
 */
package de.dalrefen.gov2.server.versioncache;

import de.dalrefen.gov2.server.monitoring.MonitorAgent;
import de.dalrefen.gov2.server.monitoring.MonitoringData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultCacheMonitoringStrategy implements CacheMonitoringStrategy{

	private static final Log LOG = LogFactory.getLog(DefaultCacheMonitoringStrategy.class);
	
	protected MonitoringData tokenHits = null;
	protected MonitoringData tokenMisses = null;
	protected MonitoringData tokenDrops = null;
	
	/**
	 * Leaves all three tokens null, so every increment call is a no-op.
	 */
	public DefaultCacheMonitoringStrategy() {
		super();
	}
	
	/**
	 * Any token may be null to silence just that kind of event.
	 */
	public DefaultCacheMonitoringStrategy(MonitoringData tokenHits, MonitoringData tokenMisses, MonitoringData tokenDrops) {
		super();
		this.tokenHits = tokenHits;
		this.tokenMisses = tokenMisses;
		this.tokenDrops = tokenDrops;
	}

	public void incrementDrops() {
		if (tokenDrops != null) {
			LOG.debug("Send incrementDrops to Monitoring");
			MonitorAgent.getInstance().send(tokenDrops);
		}
	}

	public void incrementHits() {
		if (tokenHits != null) {
			LOG.debug("Send incrementHits to Monitoring");
			MonitorAgent.getInstance().send(tokenHits);
		}
	}

	public void incrementMisses() {
		if (tokenMisses != null) {
			LOG.debug("Send incrementMisses to Monitoring");
			MonitorAgent.getInstance().send(tokenMisses);
		}
	}
}
