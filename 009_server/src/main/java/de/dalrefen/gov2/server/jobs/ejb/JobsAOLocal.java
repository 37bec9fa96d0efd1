package de.dalrefen.gov2.server.jobs.ejb;

import de.dalrefen.gov2.server.jobs.JobsDto;
import de.dalrefen.gov2.server.jobs.JobsException;

import java.util.Date;
import java.util.List;

import javax.ejb.Local;

/**
 * Local view of the jobs store. JobsAORemote exposes the same methods.
 */
@Local
public interface JobsAOLocal {
    /**
     * Same name that JobsHelper looks up, so change both together.
     */
    final String JNDI_JOBS = "java:global/05_GovServerCommon/DatabaseStore/JobsAOBean";
    
    /**
     * Updates or creates the given job.
     * If it is a new job one will be created in the database.
     * @param jobsDto
     */
    public void updateCreateJob(JobsDto jobsDto);
    
    /**
     * Updates or creates a Singleton Job in the database.
     * @param jobsDto
     */
    public void updateCreateSingleJob(JobsDto jobsDto);
    
    /**
     * Returns the Job for the given parameters.
     * @param typeOfJob
     * @param component
     * @param server
     * @return
     */
    public JobsDto findJobsDto(String typeOfJob,String component,String server);
    
    /**
     * Returns the single job for that component
     * @param typeOfJob
     * @param component
     * @return
     */
    public JobsDto findSingleJobsDto(String typeOfJob,String component);
    
    /**
     * Returns a list of Jobs that had a run since the given time.
     * @param time
     * @return
     */
    public List<JobsDto> findLastRunJobs(Date time);
    
    /**
     * Single-job variant, keyed by type and component without a server.
     */
    public void removeSingleJob(String typeOfJob,
            String component);
    
    /**
     * Per-server variant, so entries of other servers stay.
     */
    public void removeJob(String typeOfJob,
            String component,String server);
    
    /**
     * Updates the heart beat time of a given Job.
     * @param jobsDto 
     */
    public void heartBeatJob(JobsDto jobsDto) throws JobsException;
}
