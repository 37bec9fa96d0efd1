/*
 * Registers a test subclass of the certificate expiry monitor in the platform MBean server. The
 * subclass is given self-signed certificates whose remaining lifetime is set in fractional days. A
 * log4j appender attached to three categories records what the monitor reports. The first test
 * speeds up the timer through timerInterval and waits for reports. It then restores a one-day
 * interval and calls runExpiryCheck directly to check the exact messages and their order. The
 * second test registers two monitors under the same timer prefix and checks that the one whose
 * timer was sped up reports its own certificate.
 */
package de.dalrefen.gov2.server.certexpiry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.gov2.server.ServerFixture;

import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * A component's certificate expiry monitor in the platform MBean server of the server start,
 * run by its JMX timer and by the operation runExpiryCheck.
 */
class CertExpiryMonitorMBeanTest {

	/**
	 * Milliseconds in one day. Used both for certificate validity offsets and as a timer interval
	 * long enough not to fire again during a test.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The component's monitor, as a component would write it. */
	static class Monitor extends CertExpiryMonitorMBean {
		/**
		 * Returned as given on every call, so the monitor checks exactly these certificates.
		 */
		private final List<CertExpiryCheckData> certs;

		Monitor(final List<CertExpiryCheckData> certs) {
			this.certs = certs;
		}

		@Override
		protected List<CertExpiryCheckData> getCertificates() {
			return certs;
		}

		@Override
		protected String getTimerPrefix() {
			// The first test expects the timer under the domain TestComponent. Both monitors in
			// the second test share this prefix.
			return "TestComponent";
		}
	}

	/**
	 * Records each event as logger name plus rendered message. The list is synchronized because
	 * the timer thread appends while the test thread reads and clears it.
	 */
	static class Collector extends AppenderSkeleton {
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

		@Override
		protected void append(final LoggingEvent event) {
			messages.add(event.getLoggerName() + " " + event.getRenderedMessage());
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	}

	/**
	 * Builds a self-signed certificate on a 256-bit EC key, valid from 400 days ago until now plus
	 * daysLeft days. The purpose is both its CN and its label. A negative value puts notAfter in
	 * the past, e.g. -0.5 gives twelve hours ago. Half days keep each certificate away from a
	 * whole-day limit.
	 */
	private static CertExpiryCheckData cert(final String purpose, final double daysLeft) throws Exception {
		final KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(256);
		final KeyPair kp = gen.generateKeyPair();
		final long now = System.currentTimeMillis();
		final X500Name name = new X500Name("CN=" + purpose);
		final X509Certificate c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(now - 400 * DAY), new Date(now + (long) (daysLeft * DAY)), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
		return new CertExpiryCheckData(c, purpose);
	}

	@Test
	void reportsSoonShortlyAndExpiredByTimerAndOperation() throws Exception {
		ServerFixture.server();
		final Collector collector = new Collector();
		for (final String category : Arrays.asList("CertExpiry_soon", "CertExpiry_shortly", "CertExpiry_expired")) {
			// Events below ERROR are dropped, so only error reports reach the collector.
			Logger.getLogger(category).setLevel(Level.ERROR);
			Logger.getLogger(category).addAppender(collector);
		}
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		final ObjectName name = new ObjectName("TestComponent:type=monitoring");
		// 59.5, 6.5 and -0.5 days are expected to give one soon, one shortly and one expired
		// report. 30.5 and 200 days must give none, since exactly three messages are asserted
		// below.
		mbs.registerMBean(new Monitor(Arrays.asList(cert("signing", 59.5), cert("tls", 6.5), cert("old", -0.5),
				cert("later", 30.5), cert("fine", 200))), name);
		try {
			assertTrue(mbs.isRegistered(new ObjectName("TestComponent:type=CertExpirationMonitorTimer")));
			// A 300 ms interval makes the timer fire soon. The loop polls every 50 ms for up to
			// ten seconds until three messages arrive.
			mbs.setAttribute(name, new Attribute("timerInterval", 300L));
			final long until = System.currentTimeMillis() + 10000;
			while (collector.messages.size() < 3 && System.currentTimeMillis() < until) {
				Thread.sleep(50);
			}
			// Back to one day so the timer adds nothing during the direct check. The 400 ms pause
			// lets a run already under way finish before the list is cleared.
			mbs.setAttribute(name, new Attribute("timerInterval", DAY));
			Thread.sleep(400);
			assertTrue(collector.messages.size() >= 3, collector.messages.toString());

			collector.messages.clear();
			// Runs the check on this thread. The assertions rely on the reports coming in the
			// order soon, shortly, expired.
			mbs.invoke(name, "runExpiryCheck", null, null);
			assertEquals(3, collector.messages.size(), collector.messages.toString());
			assertTrue(collector.messages.get(0).startsWith("CertExpiry_soon Certificate will expire within the next 60 days"));
			assertTrue(collector.messages.get(0).contains("signing"));
			assertTrue(collector.messages.get(1).startsWith("CertExpiry_shortly") && collector.messages.get(1).contains("tls"));
			assertTrue(collector.messages.get(2).startsWith("CertExpiry_expired") && collector.messages.get(2).contains("old"));
		} finally {
			// Frees the name so a later run can register it again.
			mbs.unregisterMBean(name);
		}
	}

	@Test
	void aSecondMonitorOnTheSharedTimerChecksItsOwnCertificates() throws Exception {
		ServerFixture.server();
		final Collector collector = new Collector();
		Logger.getLogger("CertExpiry_shortly").setLevel(Level.ERROR);
		Logger.getLogger("CertExpiry_shortly").addAppender(collector);
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		final ObjectName first = new ObjectName("TestComponent:type=monitoring,name=first");
		final ObjectName second = new ObjectName("TestComponent:type=monitoring,name=second");
		// The first monitor holds only a 200-day certificate and the second only a 6.5-day one. A
		// shortly report naming second-tls shows the sped-up timer checked the second monitor's
		// own list.
		mbs.registerMBean(new Monitor(Arrays.asList(cert("fine", 200))), first);
		mbs.registerMBean(new Monitor(Arrays.asList(cert("second-tls", 6.5))), second);
		try {
			mbs.setAttribute(second, new Attribute("timerInterval", 300L));
			final long until = System.currentTimeMillis() + 10000;
			while (collector.messages.isEmpty() && System.currentTimeMillis() < until) {
				Thread.sleep(50);
			}
			mbs.setAttribute(second, new Attribute("timerInterval", DAY));
			assertTrue(!collector.messages.isEmpty() && collector.messages.get(0).contains("second-tls"),
					collector.messages.toString());
		} finally {
			// Unregisters both monitors and detaches the appender so later tests see neither.
			mbs.unregisterMBean(second);
			mbs.unregisterMBean(first);
			Logger.getLogger("CertExpiry_shortly").removeAppender(collector);
		}
	}
}
