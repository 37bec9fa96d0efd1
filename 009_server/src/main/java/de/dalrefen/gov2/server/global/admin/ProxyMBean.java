/*
 * Exposes a ProxyConfigurationDto as a dynamic MBean through GenericDynamicMBean. addMBean makes
 * the inherited addDependentMBean public, so a caller can attach a child MBean under an attribute
 * name and key. invoke logs each operation name at debug level before it delegates, and
 * adaptMBeanInfo only delegates.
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
    
    public ProxyMBean(ProxyConfigurationDto configuration) {
        super(configuration);
    }

    /**
     * The child MBean is handed to the base class together with the attribute name, key and value
     * it belongs to.
     */
    public void addMBean(String attributeName, String key, Object value, DynamicMBean mBean) {
        super.addDependentMBean(attributeName, key, value, mBean); 
    }

    @Override
    public Object invoke(String operation, Object[] args, String[] sig) throws ReflectionException, MBeanException {
        LOG.debug("invoke operation: " + operation);
        return super.invoke(operation, args, sig);
    }

    @Override
    public void adaptMBeanInfo(List<MBeanAttributeInfo> attributeInfos, List<MBeanOperationInfo> operationInfos) {
        super.adaptMBeanInfo(attributeInfos, operationInfos);
    }
}
