/*
 * Points the global e-mail settings at an in-process SMTP server by writing MBean attributes, then
 * sends through a MailSender built from the configuration DTO. The first send uses a wrong
 * password and must fail authentication. After the password attribute is corrected, a send to two
 * recipients must deliver one message each, with subject, sender and UTF-8 body intact, including
 * umlauts and an en dash. Both senders get the same DTO object, so the corrected password must be
 * visible through it.
 */
package de.dalrefen.gov2.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dalrefen.gov2.server.global.admin.AdminConfigHolder;
import de.dalrefen.gov2.server.global.config.EMailDto;

import java.lang.management.ManagementFactory;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.MimeMessage;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * MailSender with the e-mail settings of the global configuration (set over JMX in the
 * server start), against GreenMail on loopback.
 */
class MailSenderTest {

	@Test
	void sendsUtf8MailWithTheConfiguredServerAndCredentials() throws Exception {
		ServerFixture.server();
		// Port 0 with dynamicPort picks a free port; the actual port is read back into the
		// configuration below.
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
			mbs.setAttribute(email, new Attribute("password", "wrong"));
			final EMailDto dto = AdminConfigHolder.getConfiguration().getEMailDto();

			assertThrows(AuthenticationFailedException.class,
					() -> new MailSender(dto).sendEMail("admin@gov.test", "x", "x"));

			mbs.setAttribute(email, new Attribute("password", "secret"));
			new MailSender(dto).sendEMail(new String[] { "admin@gov.test", "ops@gov.test" }, "Zertifikat läuft ab",
					"Grüße – the certificate expires in 5 days");
			final MimeMessage[] received = greenMail.getReceivedMessages();
			// Two recipients give two received messages, one per mailbox.
			assertEquals(2, received.length);
			assertEquals("Zertifikat läuft ab", received[0].getSubject());
			assertEquals("server@gov.test", received[0].getFrom()[0].toString());
			// trim tolerates whitespace that transport may add around the body.
			assertEquals("Grüße – the certificate expires in 5 days", received[0].getContent().toString().trim());
		} finally {
			greenMail.stop();
		}
	}
}
