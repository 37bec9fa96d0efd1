/*
 * A second JMX base class that keeps the server, the object name and a description bundle, and
 * supplies metadata helpers and batch attribute access for a DynamicMBean. Single-attribute
 * access, invoke and getMBeanInfo are left to subclasses. The helpers resolve each description
 * through getDescription, and getAttributes and setAttributes loop over the single-item methods,
 * dropping any item that fails.
 */
package de.dalrefen.gov2.server.admin.mbean;

import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractMBean implements DynamicMBean, MBeanRegistration { 

	private static final Log LOG = LogFactory.getLog(AbstractMBean.class);

	/** The application's MBeanServer */
	protected MBeanServer server;

	/** The application's JMX ObjectName */
	protected ObjectName objectName;

	/** The resource bundle for all operations and attributes */
	protected ResourceBundle messages;

	protected void addOperationInfo(final List<MBeanOperationInfo> list,
			final String name, final MBeanParameterInfo[] params,
			final Class<?> returnType, final String... defaultDescription) {

		// A null return type is published as void, and every operation is marked ACTION.
		list.add(new MBeanOperationInfo(name, getDescription(name, defaultDescription), params, returnType==null ? "void" : returnType.getName(),
				MBeanOperationInfo.ACTION));
	}

	protected void addAttributeInfo(final List<MBeanAttributeInfo> list,
			final String name, final Class<?> type, final boolean writable, final String ... defaultDescription) {

		// Attributes are always readable and never use the is-getter form; only writability is
		// chosen by the caller.
		list.add(new MBeanAttributeInfo(name, type.getName(), getDescription(name, defaultDescription), true, writable, false));
	}

	/**
	 * The bundle takes precedence, then the first default, then a placeholder. With default "desc"
	 * and no bundle key the result is "desc"; once the key exists, the bundle text wins. Defaults
	 * after the first are ignored.
	 */
	private String getDescription(final String name, final String ... defaultDescription) {
		String description = "TODO";
		if (defaultDescription.length > 0)
			description = defaultDescription[0];
		if (messages!=null) {
			try {
				description = messages.getString(name);
			} catch (final Throwable t) {
				LOG.debug("missing description for key "+name+" in "+getClass().getName());
			}
		}
		return description;
	}

	@Override
	public ObjectName preRegister(final MBeanServer mBeanServer, final ObjectName givenOName) throws Exception {
		this.server = mBeanServer;
		this.objectName = givenOName;
		return givenOName;
	}

	@Override
	public AttributeList getAttributes(final String[] names) {
		final AttributeList attributes = new AttributeList();
		for (int i = 0; i < names.length; i++) {
			try {
                final Object value = getAttribute(names[i]);
                attributes.add(new Attribute(names[i], value));
			} catch (final Exception ex) {
				LOG.error("unknown attribute requested", ex);
			}
		}
		return attributes;
	}

	@Override
	public AttributeList setAttributes(final AttributeList attributes) {
		final AttributeList successfulAttributes = new AttributeList();
		final Iterator<?> it = attributes.iterator();
		while (it.hasNext()) {
			try {
				final Attribute att = (Attribute) it.next();
				this.setAttribute(att);
				successfulAttributes.add(att);
			} catch (final Exception ex) {
				LOG.error("cannot set attribute", ex);
			}
		}
		return successfulAttributes;
	}
	
	@Override
	public void postDeregister() {}
	
}
