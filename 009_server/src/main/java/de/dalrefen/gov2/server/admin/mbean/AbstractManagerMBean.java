package de.dalrefen.gov2.server.admin.mbean;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class which implements all jmx standard operations of a
 * dynamic mbean. This class only implements one attribute 'modified'
 * on the management interface.
 *
 */
public abstract class AbstractManagerMBean implements DynamicMBean, MBeanRegistration {

    private static final Log LOG = LogFactory.getLog(AbstractManagerMBean.class);

    /** The dynamic MBeanInfo */
    private MBeanInfo dMBeanInfo = null;

    /** Has the MBean been initialized correctly */
    protected boolean initok = false;

    /** The application's MBeanServer */
    protected MBeanServer mBeanServer = null;

    /** The application's JMX ObjectName */
    protected ObjectName objectName = null;

    /** MBean constructors */
    protected MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[0];

    /** MBean description */
    protected String dDescription = "";

    /** the resource bundle for all operations and attributes */
    protected ResourceBundle messages;

    /**
     * Simple message only Constructor 
     */
    protected AbstractManagerMBean(final ResourceBundle messages) {
        super();
        this.messages = messages;
    }

    /**
     * Get the value of a specific attribute of the Dynamic MBean to
     * fulfill the interface semantic
     * 
     * @param name
     *            The name of the attribute to retrieve
     * 
     * @return The value of the attribute retrieved.
     */
    @Override
    public Object getAttribute(final String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("entry getAttribute("+name+")");
        }
        // Builds the MBeanInfo lazily before answering. On first access this also runs initMBean.
        this.getMBeanInfo();

        // check if attribute is 'modified'
        if (name.equals("modified")) {
            return getModified();
        }

        // Subclasses catch this exception and then look up their own attribute names.
        throw new AttributeNotFoundException("requested attribute: '" + name + "'");
    }

    /**
     * Set the value of a specific attribute of the Dynamic MBean.
     * 
     * @param attribute
     *            The identification of the attribute to be set and the new value.
     */
    @Override
    public void setAttribute(final Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
    MBeanException, ReflectionException {
        // Nothing is stored at this level, and "modified" is registered read-only.
        this.getMBeanInfo();
    }

    /**
     * Get the values of several attributes of the Dynamic MBean.
     * 
     * @param names
     *            A list containing the names of the attributes to be retrieved.
     * 
     * @return The list of attributes retrieved.
     */
    @Override
    public AttributeList getAttributes(final String[] names) {
        // Only JMException is caught here. A runtime exception from getAttribute aborts the whole
        // call, unlike AbstractMBean.
        final AttributeList attributes = new AttributeList();
        for (String name : names) {
            try {
                final Object value = getAttribute(name);
                attributes.add(new Attribute(name, value));
            } catch (final JMException ex) {
                LOG.error("unknown attribute requested", ex);
            }
        }
        return attributes;
    }

    /**
     * Sets the values of several attributes of the Dynamic MBean.
     * 
     * @param attributes
     *            A list of attributes: The identification of the attributes to be set and the values they are to be set to.
     * 
     * @return The list of attributes that were set, with their new values.
     */
    @Override
    public AttributeList setAttributes(final AttributeList attributes) {
        final AttributeList successfulAttributes = new AttributeList();
        for (Object element : attributes) {
            try {
                final Attribute attribute = (Attribute) element;
                setAttribute(attribute);
                successfulAttributes.add(attribute);
            } catch (final Exception ex) {
                LOG.error("cannot set attribute", ex);
            }
        }
        return successfulAttributes;
    }

    /**
     * Allows an operation to be invoked on the Dynamic MBean.
     * 
     * @param name
     *            The name of the operation to be invoked.
     * @param params
     *            An array containing the parameters to be set when the operation is invoked
     * @param paramTypes
     *            An array containing the signature of the operation.
     * 
     * @return The object returned by the operation, which represents the result of invoking the operation on the MBean specified.
     */
    @Override
    public Object invoke(final String name, final Object[] params, final String[] paramTypes) throws MBeanException, ReflectionException {
        // Makes sure the info exists and returns null for every name. Subclasses call this first
        // and then dispatch on the name themselves.
        getMBeanInfo();
        return null;
    }

    /**
     * Get the management interface of this Dynamic MBean.
     * 
     * @return The management interface of this Dynamic MBean.
     */
    @Override
    public MBeanInfo getMBeanInfo() {
        // initMBean is retried on each call until it returns true. Once the info is built it stays
        // cached, even if a later initMBean succeeds; only setMBeanInfoModified clears it.
        if (!this.initok) {
            this.initok = initMBean();
        }
        if (this.dMBeanInfo == null) {
            if (this.initok) {
                buildDynamicMBeanInfo();
            } else {
                createDynamicMBeanInfo(new ArrayList<MBeanAttributeInfo>(), new ArrayList<MBeanOperationInfo>());
            }
        }
        return this.dMBeanInfo;
    }

    /** init the subclass */
    protected abstract boolean initMBean();

    /** Stores the server and the object name this MBean is registered with. */
    @Override
    public ObjectName preRegister(final MBeanServer mBeanServer, final ObjectName objectName) throws Exception {
        this.mBeanServer = mBeanServer;
        this.objectName = objectName;
        return objectName;
    }

    /** Initializes the subclass if this has not been done yet. */
    @Override
    public void postRegister(final Boolean done) {
        // Runs whatever the done flag says, and does not repeat a successful init.
        if (!this.initok) {
            this.initok = initMBean();
        }
    }

    @Override
    public void preDeregister()
            throws Exception {
    }

    @Override
    public void postDeregister() {
    }

    /**
     * Construct the dynamic mbean info for this instance.
     */
    protected void buildDynamicMBeanInfo() {
        // attributes
        final List<MBeanAttributeInfo> attributeInfos = new ArrayList<MBeanAttributeInfo>();

        // operations
        final List<MBeanOperationInfo> operationInfos = new ArrayList<MBeanOperationInfo>();

        createDynamicMBeanInfo(attributeInfos, operationInfos);
    }

    protected void addAttributeInfo(final List<MBeanAttributeInfo> list, final String name, final Class<?> type, final boolean writable) {
        String description = "TODO!";
        try {
            description = messages.getString(name);
        } 
        catch (final Exception e) {
            LOG.debug("Incomplete resource bundle used by "+getClass().getName()+". Please define a description for attribute "+name+"!");
        }
        list.add(new MBeanAttributeInfo(name, type.getName(), description, true, writable, false));
    }

    /**
     * Uses the given description directly, with no bundle lookup.
     */
    protected void addAttributeInfo(final List<MBeanAttributeInfo> list,
            final String name, final String description, final Class<?> type, final boolean writable) {
        list.add(new MBeanAttributeInfo(name, type.getName(), description, true, writable, false));
    }

    /**
     * A null returnType is registered as "void". The description lookup follows the same rules as
     * for attributes.
     */
    protected void addOperationInfo(final List<MBeanOperationInfo> list, final String name, final MBeanParameterInfo[] params, final Class<?> returnType) {
        String description = "TODO!";
        try {
            description = messages.getString(name);
        }
        catch (final Exception e) {
            LOG.debug("Incomplete resource bundle used by "+getClass().getName()+". Please define a description for operation "+name+"!");
        }
        list.add(new MBeanOperationInfo(name, description, params, returnType==null ? "void" : returnType.getName(), MBeanOperationInfo.ACTION));
    }

    /**
     * Construct the dynamic mbean info for this instance.
     * This operation is meant to be overridden in derived classes
     * to add the attributes and operations of their management
     * interface. Overriding methods have to call this method
     * to keep the basic functionality.
     */
    protected void createDynamicMBeanInfo(final List<MBeanAttributeInfo> attributeInfos, final List<MBeanOperationInfo> operationInfos) {
        // "modified" is appended after the subclass entries. This method is the only place that
        // sets dMBeanInfo, so overrides must add their entries first and call it last.
        // Notifications are always empty.
        addAttributeInfo(attributeInfos, "modified", Boolean.class, false);
        // and now build it to make the interface known
        final MBeanAttributeInfo[] dAttributes = attributeInfos.toArray(new MBeanAttributeInfo[attributeInfos.size()]);
        final MBeanOperationInfo[] dOperations = operationInfos.toArray(new MBeanOperationInfo[operationInfos.size()]);
        this.dMBeanInfo = new MBeanInfo(getClass().getName(), this.dDescription, dAttributes, this.dConstructors, dOperations, new MBeanNotificationInfo[0]);
    }

    protected abstract boolean getModified();

    /** Discards the cached MBeanInfo so that it is rebuilt on next access. */
    protected void setMBeanInfoModified() {
        this.dMBeanInfo = null;
    }
}
