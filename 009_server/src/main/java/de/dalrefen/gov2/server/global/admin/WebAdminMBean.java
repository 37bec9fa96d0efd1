/*
 * Exposes a WebAdminDto as a dynamic MBean through GenericDynamicMBean, and gives the base class
 * the matching DTO from the old configuration as a second value. addMBean publishes
 * addDependentMBean so children can be attached under an attribute and key. invoke logs the
 * operation name before it delegates.
 */
package de.dalrefen.gov2.server.global.admin;

import de.dalrefen.gov2.server.admin.mbean.GenericDynamicMBean;
import de.dalrefen.gov2.server.global.config.WebAdminDto;

import java.util.List;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebAdminMBean extends GenericDynamicMBean<WebAdminDto> {

    private static final Log LOG = LogFactory.getLog(WebAdminMBean.class);

    public WebAdminMBean(WebAdminDto configuration) {
        // AdminConfigHolder.getOldConfig() must return a configuration when the bean is built, or
        // this chain throws a NullPointerException.
        super(configuration, AdminConfigHolder.getOldConfig().getWebAdminDto());
    }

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
