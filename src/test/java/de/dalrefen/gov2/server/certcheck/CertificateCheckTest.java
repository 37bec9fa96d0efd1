/*
 * Fills the certificate registry through CertificateCheckAdapter, adding entries for a gateway
 * component and replacing entries for webadmin, then checks the listing, component attribution and
 * expiry filter. It then sets mail and a 20-day escalation window over the configuration MBeans,
 * saves them with saveAll, runs the expiry job once and checks the single mail to the
 * administrator and the job record it leaves. The second test points mail at a port with no
 * listener and checks that the job still records its run with an error message. Each test first
 * removes the job record and resets the list, because both persist across tests in the VM.
 */
package de.dalrefen.gov2.server.certcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.gov2.server.ServerFixture;
import de.dalrefen.gov2.server.certcheck.client.CertificateCheckEntryDto;
import de.dalrefen.gov2.server.jobs.JobsDto;
import de.dalrefen.gov2.server.jobs.JobsHelper;
import de.dalrefen.gov2.server.jobs.timerimpl.CertificateEscaltionTimer;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The certificate registry (CertificateCheckAdapter → CertCheckBean bound by the server
 * start) and the built-in job CertificateExpireCheck, which the start schedules and which mails
 * the expiring certificates to the administrator (GreenMail on loopback).
 */
class CertificateCheckTest {

	/**
	 * Builds an entry that expires the given number of days from now; negative days give a date in
	 * the past, and the serial is the day count in hex, so 200 gives c8.
	 */
	private static CertificateCheckEntryDto entry(final String component, final String description, final int days) {
		final CertificateCheckEntryDto dto = new CertificateCheckEntryDto();
		dto.setComponent(component);
		dto.setDescription(description);
		dto.setSubjectDN("CN=" + description);
		dto.setIssuerDN("CN=Test CA");
		dto.setSerialNumber(Integer.toHexString(days));
		// 24L forces long arithmetic; in int, 200 days in milliseconds, 17280000000, would
		// overflow.
		dto.setNotAfter(new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000));
		return dto;
	}

	private static String descriptions(final ArrayList<CertificateCheckEntryDto> list) {
		// Sorted and comma-joined, so the assertions do not depend on list order.
		return list.stream().map(CertificateCheckEntryDto::getDescription).sorted().collect(Collectors.joining(","));
	}

	@Test
	void registersCertificatesAndMailsThoseExpiringSoon() throws Exception {
		ServerFixture.server();
		// a run of an earlier server start holds the job until its next update
		JobsHelper.removeSingleJob("CertificateExpireCheck", CertificateEscaltionTimer.COMPONENT);
		final CertificateCheckAdapter adapter = new CertificateCheckAdapter();
		// Starts from an empty registry so that entries from other tests do not appear.
		adapter.resetCertificateList();
		adapter.addCertificateList(new ArrayList<>(Arrays.asList(entry("gateway", "tls", 5), entry("gateway", "seal", 200))));
		// Replacing swaps only the named component's entries: old is gone after the next call,
		// while the gateway entries added above remain.
		adapter.replaceCertificateList(new ArrayList<>(Arrays.asList(entry(null, "old", 10))), "webadmin");
		adapter.replaceCertificateList(new ArrayList<>(Arrays.asList(entry(null, "login", 30), entry(null, "gone", -2))),
				"webadmin");

		assertEquals("gone,login,seal,tls", descriptions(adapter.getCheckedCertificates()));
		// Entries passed with a null component take the component given to replace, here webadmin.
		assertEquals("webadmin", adapter.getCheckedCertificates().stream()
				.filter(e -> e.getDescription().equals("login")).findFirst().get().getComponent());
		// Within 20 days: tls at 5 and gone at -2 (already expired) qualify, login at 30 and seal
		// at 200 do not, so expired certificates count as expiring.
		assertEquals("gone,tls", descriptions(adapter.checkExpirationCertificates(20)));

		final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer", "secret"));
		greenMail.start();
		try {
			final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			final ObjectName email = new ObjectName("Gov_GlobalConfig:service=configuration,l1_eMailDto=true");
			mbs.setAttribute(email, new Attribute("defaultSMTPServer", "127.0.0.1"));
			mbs.setAttribute(email, new Attribute("port", greenMail.getSmtp().getPort()));
			mbs.setAttribute(email, new Attribute("senderAddress", "server@gov.test"));
			mbs.setAttribute(email, new Attribute("username", "mailer"));
			mbs.setAttribute(email, new Attribute("password", "secret"));
			mbs.setAttribute(email, new Attribute("administratorAddress", "admin@gov.test"));
			// The 20-day window is the same limit applied to the adapter above.
			mbs.setAttribute(new ObjectName("Gov_GlobalConfig:service=configuration,l1_certCheckDto=true"),
					new Attribute("certEscalationDays", 20));
			// Saves the changed settings before the job runs.
			mbs.invoke(new ObjectName("Gov_GlobalConfig:service=main"), "saveAll",
					new Object[] { "admin", "generaladmin", "escalation" }, null);

			assertTrue(ServerFixture.server().runJob("CertificateExpireCheck"));

			final MimeMessage[] received = greenMail.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("admin@gov.test", received[0].getAllRecipients()[0].toString());
			// The count of 2 is tls and gone, the two entries inside the window.
			assertEquals("2 certificate(s) expire within 20 days", received[0].getSubject());
			final String text = received[0].getContent().toString();
			// Each line pairs component and description, for example gateway: tls and webadmin:
			// gone.
			assertTrue(text.contains("gateway: tls") && text.contains("webadmin: gone"), text);
			assertTrue(!text.contains("login") && !text.contains("seal"), text);

			final JobsDto job = JobsHelper.getSingleJobsDto("CertificateExpireCheck", CertificateEscaltionTimer.COMPONENT);
			// A finished run leaves progress at 100, and its last message ends with the recipient.
			assertEquals(100, job.getProgress());
			assertTrue(job.getLastMessage().endsWith("mailed to admin@gov.test"), job.getLastMessage());
		} finally {
			greenMail.stop();
		}

		// Resetting by component drops only the webadmin entries, leaving the gateway pair.
		adapter.resetCertificateList("webadmin");
		assertEquals("seal,tls", descriptions(adapter.getCheckedCertificates()));
	}

	@Test
	void recordsTheRunWhenTheMailCannotBeSent() throws Exception {
		ServerFixture.server();
		JobsHelper.removeSingleJob("CertificateExpireCheck", CertificateEscaltionTimer.COMPONENT);
		final CertificateCheckAdapter adapter = new CertificateCheckAdapter();
		adapter.resetCertificateList();
		adapter.addCertificateList(new ArrayList<>(Arrays.asList(entry("gateway", "tls", 5))));
		final int closedPort;
		// Binds and then releases a loopback port, so the mail settings point at a port where
		// nothing listens.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		final ObjectName email = new ObjectName("Gov_GlobalConfig:service=configuration,l1_eMailDto=true");
		mbs.setAttribute(email, new Attribute("defaultSMTPServer", "127.0.0.1"));
		mbs.setAttribute(email, new Attribute("port", closedPort));
		mbs.setAttribute(email, new Attribute("administratorAddress", "admin@gov.test"));
		mbs.setAttribute(new ObjectName("Gov_GlobalConfig:service=configuration,l1_certCheckDto=true"),
				new Attribute("certEscalationDays", 20));
		mbs.invoke(new ObjectName("Gov_GlobalConfig:service=main"), "saveAll",
				new Object[] { "admin", "generaladmin", "no mail server" }, null);
		try {
			// The job run must still succeed when mailing fails; the failure goes into the job
			// record instead.
			assertTrue(ServerFixture.server().runJob("CertificateExpireCheck"));
			final JobsDto job = JobsHelper.getSingleJobsDto("CertificateExpireCheck", CertificateEscaltionTimer.COMPONENT);
			assertTrue(job.getLastRun() != null && job.getLastMessage() != null
					&& job.getLastMessage().startsWith("Cannot mail the expiring certificates"), String.valueOf(job.getLastMessage()));
		} finally {
			// Empties the registry in finally so that the tls entry does not carry over into other
			// tests.
			adapter.resetCertificateList();
		}
	}
}
