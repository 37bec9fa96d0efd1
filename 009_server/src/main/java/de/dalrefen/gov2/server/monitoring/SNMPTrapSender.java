/*
 * Builds and sends one SNMP v2c trap per call, reading the target from a system property each
 * time. When the property is absent, nothing is sent.
 */
package de.dalrefen.gov2.server.monitoring;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends SNMP v2c traps to the host named by the system property drariren.snmp.managementhost
 * (host or host/port, port 162 by default).
 */
public final class SNMPTrapSender {

	private static final Log LOG = LogFactory.getLog(SNMPTrapSender.class);

	private SNMPTrapSender() {
	}

	public static void sendNotification(final String oid, final String msg) {
		final String host = System.getProperty("drariren.snmp.managementhost");
		if (host == null) {
			return;
		}
		final CommunityTarget<?> target = new CommunityTarget<>(
				GenericAddress.parse("udp:" + (host.contains("/") ? host : host + "/162")), new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		final PDU pdu = new PDU();
		pdu.setType(PDU.TRAP);
		// Dividing nanoTime by ten million gives hundredths of a second, the unit of TimeTicks.
		// The count runs from nanoTime's arbitrary origin, not from startup.
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(System.nanoTime() / 10000000L)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(oid)));
		// The given OID both names the trap and carries the message text as its value.
		pdu.add(new VariableBinding(new OID(oid), new OctetString(msg)));
		// Each call opens a new UDP session and closes it after sending. An IOException is logged
		// and not passed on.
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
			snmp.send(pdu, target);
		} catch (final IOException e) {
			LOG.error("cannot send SNMP trap to " + host, e);
		}
	}
}
