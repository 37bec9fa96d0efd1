/*
 * Stand-in for the monitoring component of the host: the MBean default:service=registrator with
 * the operation registerMonitoringMBean(String), which registers a monitoring MBean
 * default:service=<component> that keeps what MonitorAgent sends it (operations receive,
 * receiveErrorMsg, setMonitor; attribute Received).
 */
package de.dalrefen.gov2.server.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MonitoringRegistrator implements DynamicMBean {

	public static final String NAME = "default:service=registrator";

	private final MBeanServer server;

	public MonitoringRegistrator(final MBeanServer server) {
		this.server = server;
	}

	/** Registers the registrator unless one is there. */
	public static void register(final MBeanServer server) throws JMException {
		final ObjectName name = new ObjectName(NAME);
		if (!server.isRegistered(name)) {
			server.registerMBean(new MonitoringRegistrator(server), name);
		}
	}

	@Override
	public Object invoke(final String actionName, final Object[] params, final String[] signature)
			throws ReflectionException {
		if (!"registerMonitoringMBean".equals(actionName) || params == null || params.length != 1) {
			throw new ReflectionException(new NoSuchMethodException(actionName));
		}
		try {
			final ObjectName name = new ObjectName("default:service=" + params[0]);
			if (!server.isRegistered(name)) {
				server.registerMBean(new ComponentMonitor(), name);
			}
			return null;
		} catch (final JMException e) {
			throw new ReflectionException(e);
		}
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		return new MBeanInfo(getClass().getName(), "monitoring registrator", null, null,
				new MBeanOperationInfo[] { new MBeanOperationInfo("registerMonitoringMBean", "",
						new MBeanParameterInfo[] { new MBeanParameterInfo("component", String.class.getName(), "") },
						"void", MBeanOperationInfo.ACTION) },
				null);
	}

	@Override
	public Object getAttribute(final String attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute);
	}

	@Override
	public void setAttribute(final Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute.getName());
	}

	@Override
	public AttributeList getAttributes(final String[] attributes) {
		return new AttributeList();
	}

	@Override
	public AttributeList setAttributes(final AttributeList attributes) {
		return new AttributeList();
	}

	/** The monitoring MBean of one component. */
	public static class ComponentMonitor implements DynamicMBean {

		private final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());

		@Override
		public Object invoke(final String actionName, final Object[] params, final String[] signature)
				throws ReflectionException {
			if (!("receive".equals(actionName) || "receiveErrorMsg".equals(actionName) || "setMonitor".equals(actionName))
					|| params == null || params.length != 1) {
				throw new ReflectionException(new NoSuchMethodException(actionName));
			}
			received.add(params[0]);
			return null;
		}

		@Override
		public Object getAttribute(final String attribute) throws AttributeNotFoundException {
			if (!"Received".equals(attribute)) {
				throw new AttributeNotFoundException(attribute);
			}
			return new ArrayList<Object>(received);
		}

		@Override
		public MBeanInfo getMBeanInfo() {
			final MBeanParameterInfo[] one = { new MBeanParameterInfo("data", Object.class.getName(), "") };
			return new MBeanInfo(getClass().getName(), "component monitor",
					new MBeanAttributeInfo[] {
							new MBeanAttributeInfo("Received", List.class.getName(), "", true, false, false) },
					null,
					new MBeanOperationInfo[] { new MBeanOperationInfo("receive", "", one, "void", MBeanOperationInfo.ACTION),
							new MBeanOperationInfo("receiveErrorMsg", "", one, "void", MBeanOperationInfo.ACTION),
							new MBeanOperationInfo("setMonitor", "", one, "void", MBeanOperationInfo.ACTION) },
					null);
		}

		@Override
		public void setAttribute(final Attribute attribute) throws AttributeNotFoundException {
			throw new AttributeNotFoundException(attribute.getName());
		}

		@Override
		public AttributeList getAttributes(final String[] attributes) {
			// Gives an empty list even when asked for Received, which getAttribute serves; the
			// DynamicMBean contract has it return the attributes it could read.
			return new AttributeList();
		}

		@Override
		public AttributeList setAttributes(final AttributeList attributes) {
			return new AttributeList();
		}
	}
}
