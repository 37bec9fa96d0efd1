/*
 * Holds one bookkeeping entry for a job: its type, component and owning server, its schedule,
 * heartbeat and progress, and the outcome of its last run. The constructors that take no server
 * fill activeServer with this server's "address:port" and set heartBeat to the current time.
 * haveToStartJob builds that same string and compares it with activeServer and nextUpdate to
 * decide whether this server may run the job. TypeOfJob lists the job type names, and the class is
 * Serializable so JobsAORemote can pass it across its remote calls.
 */
package de.dalrefen.gov2.server.jobs;

import de.dalrefen.gov2.server.ApplicationServerTools;

import java.io.Serializable;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Jobs DTO This Object represent a single Job which was run.
 */
public class JobsDto implements Serializable {

    /**
     * Used only by haveToStartJob to log its warning and its refusal.
     */
    private final static Logger LOG = Logger.getLogger(JobsDto.class.getName());
    private static final long serialVersionUID = 1L;
    private String typeOfJob;
    /**
     * An "address:port" string; haveToStartJob compares it with this server's own string, ignoring
     * case.
     */
    private String activeServer;
    private String component;
    /**
     * The time after which a server other than the owner may start the job; if null, other servers
     * never get permission.
     */
    private Date nextUpdate;
    private Date heartBeat;
    private int progress;
    private Date lastRun;
    private String lastMessage;
    private long lastDuration;

    public JobsDto() {
    }

    /**
     * Copies every value as given; unlike the shorter constructors, it does not fill activeServer
     * or heartBeat itself.
     */
    public JobsDto(String typeOfJob, String activeServer, String component, Date nextUpdate, Date heartBeat, Date lastRun, String lastMessage, long lastDuration, int progress) {
        this.typeOfJob = typeOfJob;
        this.activeServer = activeServer;
        this.component = component;
        this.nextUpdate = nextUpdate;
        this.heartBeat = heartBeat;
        this.setLastRun(lastRun);
        this.setLastMessage(lastMessage);
        this.setLastDuration(lastDuration);
        this.progress = progress;
    }

    /**
     * Passes the current time as a placeholder for nextUpdate and then replaces it, so a value of
     * 5 gives a nextUpdate 300000 ms after construction.
     */
    public JobsDto(String typeOfJob, String component, int nextUpdateMinutes, int progress) {
        this(typeOfJob, component, new Date(), progress);
        this.setNextUpdateInMinutes(nextUpdateMinutes);
    }

    public JobsDto(String typeOfJob, String component, Date nextUpdate, int progress) {
        this.typeOfJob = typeOfJob;
        this.nextUpdate = nextUpdate;
        this.progress = progress;
        this.component = component;
        // This is the same string haveToStartJob builds, so a DTO made here counts as owned by the
        // server that created it.
        this.activeServer = ApplicationServerTools.getServerAddress() + ":" + ApplicationServerTools.getHttpPortNumber();
        this.heartBeat = new Date();
    }

    /**
     * Leaves nextUpdate null, so only the creating server will be allowed to start this job.
     */
    public JobsDto(String typeOfJob, String component, int progress) {
        this.typeOfJob = typeOfJob;
        this.progress = progress;
        this.component = component;
        this.activeServer = ApplicationServerTools.getServerAddress() + ":" + ApplicationServerTools.getHttpPortNumber();
        this.heartBeat = new Date();
    }

    public String getComponent() {
        return this.component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public Date getNextUpdate() {
        return this.nextUpdate;
    }

    public void setNextUpdate(Date nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public void setNextUpdateInMinutes(int minutes) {
        // Converts minutes to milliseconds and adds them to the current time; for example, 15
        // minutes gives now plus 900000 ms.
        this.nextUpdate = new Date(new Date().getTime() + (60000 * minutes));
    }

    public String getTypeOfJob() {
        return this.typeOfJob;
    }

    public void setTypeOfJob(String typeOfJob) {
        this.typeOfJob = typeOfJob;
    }

    public Date getHeartBeat() {
        return this.heartBeat;
    }

    public void setHeartBeat(Date heartBeat) {
        this.heartBeat = heartBeat;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getActiveServer() {
        return this.activeServer;
    }

    public void setActiveServer(String activeServer) {
        this.activeServer = activeServer;
    }

    public Date getLastRun() {
        return this.lastRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public String getLastMessage() {
        return this.lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastDuration() {
        return this.lastDuration;
    }

    public void setLastDuration(long lastDuration) {
        this.lastDuration = lastDuration;
    }

    /**
     * compares the current date and next Update. Checks if it is allowed to
     * start a new Job within this server.
     *
     * @return true if a job is allowed to start on this server.
     */
    public boolean haveToStartJob() {

        // A heartbeat later than the scheduled next update is only logged; it does not change the
        // result.
        if (this.nextUpdate != null && this.heartBeat != null && this.heartBeat.getTime() > this.nextUpdate.getTime()) {
            LOG.warning("Heart beat time newer than the next update date. Is seems to be a very long job run.");
        }
        // Built the same way as in the constructors, so equal servers produce equal strings.
        String serverURL = ApplicationServerTools.getServerAddress() + ":" + ApplicationServerTools.getHttpPortNumber();
        // Best Case, it is our job. No update needed.
        if (serverURL.equalsIgnoreCase(this.getActiveServer())) {
            // The owning server may start the job at any time, whatever nextUpdate says.
            return true;
        } else {
            // Another server may take over only once nextUpdate has passed. For example, with
            // nextUpdate at 10:00 and a check at 10:01 the result is true, and with a null
            // nextUpdate it is false.
            if (this.nextUpdate != null && this.nextUpdate.getTime() <= (new Date()).getTime()) {
                return true;
            } else {
                LOG.info("Do not start a new job yet.");
                return false;
            }
        }
    }

    /**
     * List of all types of Jobs that can run in the jobs table.
     */
    public enum TypeOfJob {

        /**
         * The values are plain names with no data attached, so code can refer to job types by enum
         * name.
         */
        GatewayRetryTimer, GatewayEGVPTimer, GatewayTSystemsTimer,
        GatewayMentanaTimer, GatewayOSCI12, GatewayFileSystem, GS_RetainMessages,
        OM_RetainMessage, OM_EscalationCerts, OM_EscalationMessages,
        OM_ManagerAdministration
    }

}
