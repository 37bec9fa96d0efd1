package de.dalrefen.gov2.server.jobs;

import de.dalrefen.gov2.server.ServiceLocator;
import de.dalrefen.gov2.server.jobs.ejb.JobsAORemote;

import javax.naming.NamingException;

/**
 * This Class is a helper for managing the entries in the JobsTable
 */
public class JobsHelper {

    /**
     * Filled only through setJobsAOBean; a looked-up bean is never stored here.
     */
    private static JobsAORemote jobsAOBean;
    
    /**
     * Returns the Job entry for the given type, component and server
     * @param typeOfJob
     * @param comonent
     * @param server
     * @return
     * @throws NamingException 
     */
    public static JobsDto getJob(String typeOfJob, String comonent, String server) throws NamingException{
        JobsAORemote jobsAORemote = getJobsAOBean();

        return jobsAORemote.findJobsDto(typeOfJob, comonent, server);
        
    }
    
    
    /**
     * A single job is found by type and component alone, with no server.
     */
    public static JobsDto getSingleJobsDto(String typeOfJob,String comonent) throws NamingException{
        JobsAORemote jobsAORemote = getJobsAOBean();
        return jobsAORemote.findSingleJobsDto(typeOfJob, comonent);
    }
    
    /**
     * Updates or creates the Job in the JobTable.
     * @param jobsDto
     * @throws NamingException 
     */
    public static void updateJob(JobsDto jobsDto) throws NamingException{
        getJobsAOBean().updateCreateJob(jobsDto);
    }
    
    /**
     * Updates or Creates the Job in the Jobstable.
     * @param jobsDto
     * @throws NamingException 
     */
    public static void updateCreateSingleJob(JobsDto jobsDto) throws NamingException{
        getJobsAOBean().updateCreateSingleJob(jobsDto);
    }
    
    /**
     * Updates the heart beat time of a given Job.
     * @param jobsDto
     */
    public static void heartBeatJob(JobsDto jobsDto) throws NamingException, JobsException {
        getJobsAOBean().heartBeatJob(jobsDto);
    }

    /**
     * Removes the single job, identified by type and component only.
     */
    public static void removeSingleJob(String typeOfJob,
            String component) throws NamingException {
        getJobsAOBean().removeSingleJob(typeOfJob, component);
    }
    
    /**
     * Removes only the entry that belongs to the given server.
     */
    public static void removeJob(String typeOfJob,
            String component,String server) throws NamingException {
        getJobsAOBean().removeJob(typeOfJob, component, server);
    }
    
    /**
     * An injected bean wins. Otherwise every call does a fresh lookup. The JNDI name must match
     * JobsAOLocal.JNDI_JOBS.
     */
    private static JobsAORemote getJobsAOBean() throws NamingException {
        if (jobsAOBean != null) {
            return jobsAOBean;

        } else {
            ServiceLocator locator = ServiceLocator
                    .getInstance("default", null);
            return locator
                    .getEJB3Remote(
                            "java:global/05_GovServerCommon/DatabaseStore/JobsAOBean",
                            JobsAORemote.class);
        }
    }
    
    /**
     * Passing null brings back the lookup on every call.
     */
    public static void setJobsAOBean(JobsAORemote jobsAOBean) {
        JobsHelper.jobsAOBean = jobsAOBean;
    }

}
