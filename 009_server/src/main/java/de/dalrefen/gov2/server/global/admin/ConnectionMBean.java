/*
 * Publishes the connections section of the admin configuration as a dynamic MBean. It pairs the
 * edited ConnectionsDto with the one from AdminConfigHolder's snapshot and links one attribute to
 * ProxyMBean.
 */
package de.dalrefen.gov2.server.global.admin;

import de.dalrefen.gov2.server.admin.mbean.GenericDynamicMBean;
import de.dalrefen.gov2.server.global.config.ConnectionsDto;

import java.util.List;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionMBean extends GenericDynamicMBean<ConnectionsDto> {
    
    private static final Log LOG = LogFactory
	    .getLog(ConnectionMBean.class);

    public ConnectionMBean(ConnectionsDto configuration) {
	// Requires AdminConfigHolder.getConfiguration() to have run first; before that getOldConfig()
	// returns null and this call cannot reach getConnectionsDto().
	super(configuration,AdminConfigHolder.getOldConfig().getConnectionsDto());
	// Runs after super(...) has stored the configuration, and links the attribute named here to
	// ProxyMBean; the string is used exactly as given, including its spelling and case.
	enableDependentMBean("defaultProxyConfigurationDTO", ProxyMBean.class);
    }
    
    public void addMBean(String attributeName,String key,Object value,DynamicMBean mBean)
    {
        super.addDependentMBean(attributeName, key, value, mBean);
    }
    
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws ReflectionException, MBeanException
    {
        LOG.debug("invoke operation: " + actionName);
        return super.invoke(actionName, params, signature);
    }
    
    @Override
    public void adaptMBeanInfo(List<MBeanAttributeInfo> attributeInfos, List<MBeanOperationInfo> operationInfos)
    {
        super.adaptMBeanInfo(attributeInfos, operationInfos);
    }

}
