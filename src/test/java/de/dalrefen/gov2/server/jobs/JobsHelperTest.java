/*
 * Writes job records through JobsHelper for one job type, keyed by type, component and active
 * server, then reads, heartbeats, lists and removes them. It checks when haveToStartJob answers
 * true for this server's job, another server's job and one with no heartbeat. The job view over
 * JMX must filter last-run jobs by showJobsIntervalDays. Records left under gw and old from
 * earlier runs are removed first.
 */
package de.dalrefen.gov2.server.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.gov2.server.ServerFixture;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Job bookkeeping through JobsHelper and the JobsAOBean bound by the server start, the
 * decision which server runs a job, and the job view of the global configuration over JMX.
 */
class JobsHelperTest {

	private static final long DAY = 24L * 3600 * 1000;

	@Test
	void recordsJobsPerServerAndListsTheRecentOnes() throws Exception {
		ServerFixture.server();
		final String type = JobsDto.TypeOfJob.GatewayRetryTimer.name();
		JobsHelper.removeSingleJob(type, "gw");
		JobsHelper.removeSingleJob(type, "old");

		final JobsDto mine = new JobsDto(type, "gw", 60, 0);
		JobsHelper.updateJob(mine);
		// Same type and component as mine but another active server, with a heartbeat now and the
		// next update due in 60 minutes.
		final JobsDto other = new JobsDto(type, "192.0.2.1:8080", "gw", null, new Date(), null, null, 0, 0);
		other.setNextUpdateInMinutes(60);
		JobsHelper.updateJob(other);

		mine.setProgress(40);
		final Date before = new Date();
		// Stores the progress and a new heartbeat time. The check allows one second of clock
		// slack.
		JobsHelper.heartBeatJob(mine);
		final JobsDto stored = JobsHelper.getJob(type, "gw", mine.getActiveServer());
		assertEquals(40, stored.getProgress());
		assertFalse(stored.getHeartBeat().before(new Date(before.getTime() - 1000)));
		// This server's own job must start. The foreign job with a fresh heartbeat must not, until
		// its interval is set to -1. A job without a heartbeat must not start.
		assertTrue(stored.haveToStartJob());

		final JobsDto foreign = JobsHelper.getJob(type, "gw", "192.0.2.1:8080");
		assertFalse(foreign.haveToStartJob());
		foreign.setNextUpdateInMinutes(-1);
		assertTrue(foreign.haveToStartJob());
		final JobsDto noHeartBeat = new JobsDto();
		noHeartBeat.setNextUpdateInMinutes(60);
		assertFalse(noHeartBeat.haveToStartJob());

		final JobsDto missing = new JobsDto(type, "nowhere", 0);
		// Heartbeating a job that was never stored fails.
		assertThrows(JobsException.class, () -> JobsHelper.heartBeatJob(missing));

		// Last run 20 days ago. The first call creates the record and the second must update it in
		// place.
		final JobsDto old = new JobsDto(type, mine.getActiveServer(), "old", null,
				new Date(System.currentTimeMillis() - 20 * DAY), new Date(System.currentTimeMillis() - 20 * DAY), "done", 5, 100);
		JobsHelper.updateCreateSingleJob(old);
		old.setLastMessage("done again");
		JobsHelper.updateCreateSingleJob(old);
		assertEquals("done again", JobsHelper.getSingleJobsDto(type, "old").getLastMessage());

		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		final ObjectName view = new ObjectName("Gov_GlobalConfig:service=configuration,l1_jobViewConfigDto=true");
		// A 30-day window includes the 20-day-old job. A 10-day window drops it but keeps gw.
		mbs.setAttribute(view, new Attribute("showJobsIntervalDays", 30));
		assertTrue(components(mbs, view).contains("old"));
		mbs.setAttribute(view, new Attribute("showJobsIntervalDays", 10));
		final List<String> recent = components(mbs, view);
		assertTrue(recent.contains("gw") && !recent.contains("old"), recent.toString());

		// Removes only the foreign server's record. This server's record for gw stays until
		// removeSingleJob.
		JobsHelper.removeJob(type, "gw", "192.0.2.1:8080");
		assertNull(JobsHelper.getJob(type, "gw", "192.0.2.1:8080"));
		assertNotNull(JobsHelper.getJob(type, "gw", mine.getActiveServer()));
		JobsHelper.removeSingleJob(type, "gw");
		assertNull(JobsHelper.getSingleJobsDto(type, "gw"));
	}

	@SuppressWarnings("unchecked")
	private static List<String> components(final MBeanServer mbs, final ObjectName view) throws Exception {
		// Invokes the job view operation with an empty signature and keeps only the component
		// names.
		return ((List<JobsDto>) mbs.invoke(view, "jobView.getLastRunJobs", new Object[0], new String[0])).stream()
				.map(JobsDto::getComponent).collect(Collectors.toList());
	}
}
