/*
 * Exposes the global server configuration DTO as a dynamic MBean built on GenericDynamicMBean,
 * handing the superclass both the current configuration and the old one from AdminConfigHolder.
 * The constructor pairs each nested DTO attribute with the MBean class that serves it. The
 * remaining methods forward to the superclass unchanged, and invoke also logs the operation name
 * at debug level.
 */
package de.dalrefen.gov2.server.global.admin;

import de.dalrefen.gov2.server.admin.mbean.GenericDynamicMBean;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigurationDto;

import java.util.List;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlobalServerConfigMBean extends GenericDynamicMBean<GlobalServerConfigurationDto> {

    private static final Log LOG = LogFactory.getLog(GlobalServerConfigMBean.class);

    public GlobalServerConfigMBean(final GlobalServerConfigurationDto configuration) {
        super(configuration, AdminConfigHolder.getOldConfig());

        // Each nested DTO attribute is paired with the MBean class that exposes that part of the
        // configuration. The names are the attribute names derived from the getters.
        enableDependentMBean("webAdminDto", WebAdminMBean.class);
        enableDependentMBean("certCheckDto", CertificateCheckMBean.class);
        enableDependentMBean("connectionsDto", ConnectionMBean.class);
        enableDependentMBean("eMailDto", EMailMBean.class);
        enableDependentMBean("jobViewConfigDto", JobViewMBean.class);
    }

    /**
     * Passes all four arguments straight to addDependentMBean of the superclass; no checks are
     * made here.
     */
    public void addMBean(final String attributeName, final String key, final Object value, final DynamicMBean mBean) {
        super.addDependentMBean(attributeName, key, value, mBean);
    }

    @Override
    public Object invoke(final String operation, final Object[] args, final String[] sig) throws ReflectionException,
            MBeanException {
        LOG.debug("invoke operation: " + operation);
        return super.invoke(operation, args, sig);
    }

    @Override
    public void adaptMBeanInfo(final List<MBeanAttributeInfo> attributeInfos, final List<MBeanOperationInfo> operationInfos) {

        // Leaves both lists as the superclass builds them; nothing is added or removed here.
        super.adaptMBeanInfo(attributeInfos, operationInfos);
    }
}
