/*
 * A run has three steps. First comes an optional check whether another server already holds the
 * single job. Next, a first save enters the job with 0. Last, the certificate check runs and its
 * outcome is saved a second time with progress 100, run time, duration and a result message. save
 * picks the per-server or the single-job bookkeeping from the job configuration, so both writes
 * land in the same row. A mail failure still records a message and duration, while a
 * NamingException ends the run with only a log entry.
 */
package de.dalrefen.gov2.server.jobs.timerimpl;

import de.dalrefen.gov2.server.MailSender;
import de.dalrefen.gov2.server.certcheck.CertificateCheckAdapter;
import de.dalrefen.gov2.server.certcheck.client.CertificateCheckEntryDto;
import de.dalrefen.gov2.server.global.config.EMailDto;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigurationDto;
import de.dalrefen.gov2.server.global.config.JobConfigurationDto;
import de.dalrefen.gov2.server.jobs.JobsDto;
import de.dalrefen.gov2.server.jobs.JobsHelper;
import de.dalrefen.gov2.server.jobs.TimerParent;

import java.util.ArrayList;
import java.util.Date;

import javax.mail.MessagingException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;

/**
 * The built-in job "CertificateExpireCheck": finds the registered certificates that expire within
 * the configured escalation days and mails the list to the administrator. The job is entered in the
 * jobs table before it runs and updated with its result afterwards; a single timer runs on one
 * server only, as JobsDto.haveToStartJob decides.
 */
public class CertificateEscaltionTimer extends TimerParent {

	private static final long serialVersionUID = 1L;

	/** Component name of the job entries. */
	public static final String COMPONENT = "GovServerCommon";

	public CertificateEscaltionTimer(Log timerLog, JobConfigurationDto jobsConfigDto) {
		super(timerLog, jobsConfigDto);
	}

	@Override
	public void doProcess(GlobalServerConfigurationDto config) {
		String type = jobsConfigDto.getType();
		JobsDto job = null;
		long start = 0;
		try {
			if (jobsConfigDto.isSingelTimer()) {
				JobsDto current = JobsHelper.getSingleJobsDto(type, COMPONENT);
				// When there is no row yet, or haveToStartJob allows it, this server takes the
				// job; otherwise the run ends without saving anything.
				if (current != null && !current.haveToStartJob()) {
					timerLog.info("Job " + type + " runs on " + current.getActiveServer());
					return;
				}
			}
			// Passes the load balancer interval from the job configuration, and 0 as the starting
			// value.
			job = new JobsDto(type, COMPONENT, jobsConfigDto.getLoadBalancerInterval(), 0);
			save(job);
			// Timing starts after the first save, so that bookkeeping write is not counted in the
			// duration.
			start = System.currentTimeMillis();

			int days = config.getCertCheckDto().getCertEscalationDays();
			ArrayList<CertificateCheckEntryDto> expiring = new CertificateCheckAdapter().checkExpirationCertificates(days);
			// For example, three certificates and 30 escalation days give "3 certificate(s) expire
			// within 30 days". That text is logged, used as the mail subject and stored as the
			// last message.
			String message = expiring.size() + " certificate(s) expire within " + days + " days";
			if (!expiring.isEmpty()) {
				EMailDto mail = config.getEMailDto();
				// Without an administrator address the result is only logged as a warning, and the
				// job still ends with progress 100.
				if (mail.getAdministratorAddress() == null || mail.getAdministratorAddress().isEmpty()) {
					timerLog.warn(message + ", but no administrator address is configured");
				} else {
					StringBuilder text = new StringBuilder(message).append(":\n");
					for (CertificateCheckEntryDto entry : expiring) {
						text.append(entry).append('\n');
					}
					new MailSender(mail).sendEMail(mail.getAdministratorAddress(), message, text.toString());
					// The stored message names the recipient only when a mail was sent.
					message += ", mailed to " + mail.getAdministratorAddress();
				}
			}
			timerLog.info(message);
			job.setProgress(100);
			job.setLastRun(new Date(start));
			job.setLastDuration(System.currentTimeMillis() - start);
			job.setLastMessage(message);
			save(job);
		} catch (NamingException e) {
			timerLog.error("Job bookkeeping or certificate registry not found", e);
		} catch (MessagingException e) {
			timerLog.error("Cannot mail the expiring certificates", e);
			// Only sendEMail throws this, so the job has been saved once already.
			job.setLastRun(new Date(start));
			job.setLastDuration(System.currentTimeMillis() - start);
			job.setLastMessage("Cannot mail the expiring certificates: " + e.getMessage());
			try {
				save(job);
			} catch (NamingException ne) {
				timerLog.error("Job bookkeeping not found", ne);
			}
		}
	}

	private void save(JobsDto job) throws NamingException {
		// Same choice as the lookup: single jobs are written by type and component only, other
		// jobs per server.
		if (jobsConfigDto.isSingelTimer()) {
			JobsHelper.updateCreateSingleJob(job);
		} else {
			JobsHelper.updateJob(job);
		}
	}
}
