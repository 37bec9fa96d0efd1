/*
 * Writes every notification it receives to the Gov2MonitorLog log at error level.
 */
package de.dalrefen.gov2.server.monitoring;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default escalation: logs each threshold notification on the monitor log.
 */
public class MonitorGaugeListener implements NotificationListener {

	private static final Log MON_LOG = LogFactory.getLog("Gov2MonitorLog");

	@Override
	public void handleNotification(final Notification notification, final Object handback) {
		// Type, source and message are joined with "|", and the handback is ignored.
		MON_LOG.error(notification.getType() + "|" + notification.getSource() + "|" + notification.getMessage());
	}
}
