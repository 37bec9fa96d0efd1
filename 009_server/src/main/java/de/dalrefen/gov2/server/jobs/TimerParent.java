/*
 * Gives timer jobs a common shell: a subclass implements doProcess, and callers run it through
 * doProcessParent, which sets isRunning for the length of the run. The log and job configuration
 * come in through the constructor, while the registered timer name is set separately through its
 * setter and stays null until then.
 */
package de.dalrefen.gov2.server.jobs;

import de.dalrefen.gov2.server.global.config.GlobalServerConfigurationDto;
import de.dalrefen.gov2.server.global.config.JobConfigurationDto;

import java.io.Serializable;

import org.apache.commons.logging.Log;

/**
 * This class is the parent class for all jobs within the gov server. It is just
 * a helper class where some very basic rules and getters are defined.
 *
 */
public abstract class TimerParent implements Serializable {

    private static final long serialVersionUID = 1L;
    protected Log timerLog = null;
    protected boolean isRunning;
    protected JobConfigurationDto jobsConfigDto;
    protected String registeredTimerName;

    public TimerParent(Log timerLog, JobConfigurationDto jobsConfigDto) {
        this.timerLog = timerLog;
        this.jobsConfigDto = jobsConfigDto;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * The finally block clears isRunning and logs the finish even when doProcess throws, so a
     * failed run is not reported as still running.
     */
    public void doProcessParent(GlobalServerConfigurationDto config) {
        try {
            isRunning = true;
            timerLog.debug("Start doProcess of certificateCheck");
            doProcess(config);
        } finally {
            isRunning = false;
            timerLog.debug("finish doProcess of certificateCheck");
        }
    }

    /**
     * Holds the job's actual work and receives the global configuration passed to doProcessParent.
     */
    public abstract void doProcess(GlobalServerConfigurationDto config);

    public JobConfigurationDto getJobsConfigDto() {
        return jobsConfigDto;
    }

    public String getRegisteredTimerName() {
        return registeredTimerName;
    }

    public void setRegisteredTimerName(String timerName) {
        this.registeredTimerName = timerName;
    }
}
