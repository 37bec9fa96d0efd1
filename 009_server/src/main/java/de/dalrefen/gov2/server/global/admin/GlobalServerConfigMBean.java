/*
 * Exposes the whole global server configuration as the root dynamic MBean. The constructor links
 * each section attribute to its own MBean class. invoke handles two proxy-list operations itself
 * and passes every other action to GenericDynamicMBean, and getAttribute answers one proxy-list
 * name directly. The add and remove operations both work through configuration.getProxyList(), the
 * same getter that getAttribute returns for the proxy map.
 */
package de.dalrefen.gov2.server.global.admin;

import de.dalrefen.gov2.server.admin.mbean.GenericDynamicMBean;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigurationDto;
import de.dalrefen.gov2.server.global.config.ProxyConfigurationDto;

import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlobalServerConfigMBean extends GenericDynamicMBean<GlobalServerConfigurationDto> {
    
    private static final Log LOG = LogFactory
	    .getLog(GlobalServerConfigMBean.class);

    public GlobalServerConfigMBean(GlobalServerConfigurationDto configuration) {
	// getOldConfig() is only set once AdminConfigHolder.getConfiguration() has loaded a
	// configuration; the root takes the whole snapshot, while each section MBean takes its own
	// part of it.
	super(configuration,AdminConfigHolder.getOldConfig());
	
	enableDependentMBean("WebAdminDto",WebAdminMBean.class);
        enableDependentMBean("CertCheckDto",CertificateCheckMBean.class);
        enableDependentMBean("ConnectionsDto",ConnectionMBean.class);
        enableDependentMBean("eMailDto",EMailMBean.class);
        enableDependentMBean("JobViewConfigDto",JobViewMBean.class);
        
        // The proxy map also gets ProxyMBean, the same class ConnectionMBean uses for its default
        // proxy attribute.
        enableDependentMBean("ProxyList", ProxyMBean.class);
    }
    
    public void addMBean(String attributeName,String key,Object value,DynamicMBean mBean)
    {
        super.addDependentMBean(attributeName, key, value, mBean);
    }
    
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws ReflectionException, MBeanException
    {
        Object result = null;
        LOG.debug("invoke operation: " + actionName);
        try
        {
            if( actionName.equals("proxyList.addNewProxy"))
            {
                // A wrong argument count, missing name or duplicate name is logged and thrown, so
                // the catch below reports it as an operation error.
                if( params.length != 1)
                {
                    LOG.error("No proxy values given!");
                    throw new IllegalArgumentException("No proxy values given!");
                }
                else
                {
                    // An argument of another type throws ClassCastException here, and a null
                    // reference name throws NullPointerException on isEmpty(). Both end in the
                    // catch below, like the explicit checks.
                    ProxyConfigurationDto proxyConfigurationDto = (ProxyConfigurationDto) params[0];
                    if( proxyConfigurationDto == null || proxyConfigurationDto.getReferenceName().isEmpty())
                    {
                        LOG.error("No reference name given!");
                        throw new IllegalArgumentException("No reference name given!");
                    }
                    else if( configuration.getProxyList().containsKey(proxyConfigurationDto.getReferenceName()))
                    {
                        LOG.error("Proxy already exists!");
                        throw new IllegalArgumentException("Proxy already exists!");
                    }
                    else
                    {
                        configuration.getProxyList().put(proxyConfigurationDto.getReferenceName(), proxyConfigurationDto);
                        return result;
                    }
                }
            }
            else if( actionName.equals("proxyList.removeProxies"))
            {
                // A wrong argument count is only logged, not thrown, so the caller gets null just
                // as after a successful removal.
                if( params.length == 1)
                {
                    // Unchecked cast; a list holding non-String elements fails inside the loop and
                    // is reported through the catch.
                    List<String> referenceNames = (List<String>) params[0];
                    for( String name : referenceNames )
                    {
                        configuration.getProxyList().remove(name);
                    }
                    LOG.debug("Removed proxies " + referenceNames);
                }
                else
                    LOG.error("No proxy names given!");
                return result;
            }
                
        }catch( final Exception ex)  {
            // The cause's message is appended directly after the action name, e.g. "Operation
            // error . Name: proxyList.addNewProxyProxy already exists!".
            LOG.error("Error: ", ex);
            throw new UnsupportedOperationException(
                    "Operation error . Name: " + actionName + ""
                            + ex.getMessage());
        }
        
        // super.invoke sits outside the try, so its exceptions reach the caller unwrapped.
        return super.invoke(actionName, params, signature);
    }
    
    @Override
    public Object getAttribute(String attrName)
    throws AttributeNotFoundException,
    MBeanException, ReflectionException
    {
        if( "proxyList.getProxyMap".equals(attrName))
        {
            // Answers this name from the configuration itself instead of through
            // GenericDynamicMBean's attribute lookup.
            return configuration.getProxyList();
        }
        else 
            return super.getAttribute(attrName);
    }
    
    @Override
    public void adaptMBeanInfo(List<MBeanAttributeInfo> attributeInfos, List<MBeanOperationInfo> operationInfos)
    {
        super.adaptMBeanInfo(attributeInfos, operationInfos);
    }

}
