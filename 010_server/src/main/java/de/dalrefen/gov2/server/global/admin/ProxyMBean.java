/*
 * Exposes one proxy configuration DTO as a dynamic MBean on GenericDynamicMBean. The default proxy
 * of the connections in AdminConfigHolder's old configuration is handed to the superclass as the
 * second argument. The other methods forward to the superclass, and invoke logs the operation name
 * first.
 */
package de.dalrefen.gov2.server.global.admin;

import de.dalrefen.gov2.server.admin.mbean.GenericDynamicMBean;
import de.dalrefen.gov2.server.global.config.ProxyConfigurationDto;

import java.util.List;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxyMBean extends GenericDynamicMBean<ProxyConfigurationDto> {

    private static final Log LOG = LogFactory.getLog(ProxyMBean.class);

    public ProxyMBean(final ProxyConfigurationDto configuration) {
        // The getter chain needs an old configuration that has a connections DTO; a null at either
        // step makes construction fail with a NullPointerException.
        super(configuration, AdminConfigHolder.getOldConfig().getConnectionsDto().getDefaultProxyConfigurationDTO());
    }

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

        super.adaptMBeanInfo(attributeInfos, operationInfos);
    }
}
