/*
 * Exposes the job-view settings as a dynamic MBean and adds one operation, jobView.getLastRunJobs.
 * That operation asks the JobsAOLocal bean, looked up through JNDI at construction, for jobs
 * started within the configured number of days. adaptMBeanInfo declares the operation and invoke
 * serves it, while every other action goes to GenericDynamicMBean.
 */
package de.dalrefen.gov2.server.global.admin;

import de.dalrefen.gov2.server.ApplicationServerTools;
import de.dalrefen.gov2.server.ServiceLocator;
import de.dalrefen.gov2.server.admin.mbean.GenericDynamicMBean;
import de.dalrefen.gov2.server.global.config.JobViewConfigDto;
import de.dalrefen.gov2.server.jobs.ejb.JobsAOLocal;

import java.util.Date;
import java.util.List;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MBean wrapper for Job viewing
 *
 */
public class JobViewMBean extends GenericDynamicMBean<JobViewConfigDto>
{    
    private static final Log LOG = LogFactory.getLog(JobViewMBean.class);

    private JobsAOLocal jobsAO;

    public JobViewMBean(JobViewConfigDto configuration)
    {
        // Like the other section MBeans, this needs AdminConfigHolder.getConfiguration() to have
        // run so that getOldConfig() is not null.
        super(configuration,AdminConfigHolder.getOldConfig().getJobViewConfigDto());
        
        // A failed lookup is only logged, so construction still succeeds; jobsAO then stays null
        // and each later getLastRunJobs call fails instead.
        try {
            jobsAO = ServiceLocator.getInstance("WebAdmin",
                    ApplicationServerTools.getDefaultJNDIEnv("Gov2WebAdmin"))
                    .getEJB3Local("java:global/05_GovServerCommon/DatabaseStore/JobsAOBean", JobsAOLocal.class);
        } catch (NamingException e) {
            LOG.error("Cannot find java:global/05_GovServerCommon/DatabaseStore/JobsAOBean, is application correctly deployed?");
        }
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
        try
        {
            if ( actionName.equals("jobView.getLastRunJobs")) {
                // Subtracts the interval in milliseconds from the current time; e.g. 7 days gives
                // 7 × 24 × 3600 × 1000 = 604,800,000 ms, so only jobs started in the last week are
                // returned.
                Date startedAfter = new Date(new Date().getTime() - configuration.getShowJobsIntervalDays() * 24 * 3600* 1000L);
                if ( jobsAO != null) {
                    return jobsAO.findLastRunJobs(startedAfter);
                } else
                    throw new Exception("JobsAO is null, was application correctly deployed?");
            }
        } catch (final Exception ex) {
            // Both the missing bean and any error from findLastRunJobs are rethrown as
            // UnsupportedOperationException carrying the action name and the cause message.
            LOG.error("Error: ", ex);
            throw new UnsupportedOperationException(
                    "Operation error . Name: " + actionName + ""
                            + ex.getMessage());
        }
        return super.invoke(actionName, params, signature);
    }
    
    @Override
    public void adaptMBeanInfo(List<MBeanAttributeInfo> attributeInfos, List<MBeanOperationInfo> operationInfos)
    {
        MBeanParameterInfo[] params = new MBeanParameterInfo[]{};
        // Declared with no parameters and List as return type, because the cut-off date is derived
        // from the configuration rather than passed by the caller.
        addOperationInfo(operationInfos, "jobView.getLastRunJobs", params,
        	List.class,
        	"Get jobs started after given date (List<JobsDto>)");
        super.adaptMBeanInfo(attributeInfos, operationInfos);
    }

}
