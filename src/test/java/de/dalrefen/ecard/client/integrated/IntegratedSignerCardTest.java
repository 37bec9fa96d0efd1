/*
 * Before the tests, installs the simulated smart-card provider, takes the card out, waits, and
 * puts a card loaded from a properties resource back in. It then publishes the signer's SOAP
 * service on a free port with Signer.publish. The tests call checkCard, getAvailableCardReader and
 * reinitCards through a proxy built from CardPort. The signer, the port and the card are shared by
 * all tests, so card tests first wait until the card is seen. After all tests, the card is put
 * back in and the signer is killed. Two tests drive a card restarter directly with a fake reader.
 * The last test starts the signer in its own JVM and checks that killInstance ends that process.
 */
package de.dalrefen.ecard.client.integrated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.gui.Signer;
import de.dalrefen.ecard.client.model.CardReader;
import de.dalrefen.ecard.client.webservice.client.service.ports.Application;
import de.dalrefen.ecard.client.webservice.client.service.ports.PortUtils;
import de.dalrefen.gov2.jca_provider.ReloadListener;
import de.dalrefen.gov2.jca_provider.Reloader;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.TerminalEvent;
import de.dalrefen.gov2.jca_provider.ocf.model.TerminalListener;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.TerminalEventImpl;
import de.dalrefen.gov2.jca_provider.utils.AutoMCardRestarter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.swing.SwingUtilities;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.smartcardio.SimulatedCardTerminal;
import stub.smartcardio.SimulatedProvider;
import stub.smartcardio.SimulatedSmartCard;

/**
 * The integrated signer's card operations over SOAP, on the simulated reader with the EPO card
 * (a card a card service recognises), given an EF.GDO with its serial number.
 */
class IntegratedSignerCardTest
{
	/** EF.GDO of the card without its tag and length */
	static final String SERIAL = "01020304050607080910";

	/**
	 * Shared by all tests; set in publish and ended in stop.
	 */
	static Signer signer;

	/**
	 * Client proxy for the published service, shared by the tests.
	 */
	static CardPort port;

	/** the card operations of the service, as a SOAP caller sees them */
	@WebService(name = "SignerIntegratedInstance", targetNamespace = "drariren")
	@SOAPBinding(style = SOAPBinding.Style.RPC)
	public interface CardPort
	{
		/**
		 * The operation names and the RPC binding must match the published service's WSDL; only
		 * these four operations are declared.
		 */
		boolean checkCard(@WebParam(name = "serialNumber") String serialNumber);

		CardReader[] getAvailableCardReader();

		boolean reinitCards();

		void killInstance();
	}

	@BeforeAll
	static void publish() throws Exception
	{
		SimulatedProvider.install();
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "Simulated");
		// the card, put in after the reader's poll (500 ms) has seen the reader empty
		SimulatedCardTerminal.getTerminal().removeCard();
		// 1500 ms spans three of the 500 ms polls, so the empty reader is surely seen before the
		// card goes in.
		Thread.sleep(1500);
		Properties card = new Properties();
		try (InputStream in = IntegratedSignerCardTest.class.getResourceAsStream("/simcard/epo-card.properties"))
		{
			card.load(in);
		}
		SimulatedCardTerminal.getTerminal().insertCard(new SimulatedSmartCard(card, null));
		int free;
		// Port 0 gives a free port; the socket closes so that the signer can bind it.
		try (ServerSocket s = new ServerSocket(0))
		{
			free = s.getLocalPort();
		}
		URL wsdl = new URL("http://127.0.0.1:" + free + "/signer?wsdl");
		// The signer is served at this WSDL URL, and the same URL builds the client below.
		signer = Signer.publish(wsdl);
		port = Service.create(wsdl, SignerIntegratedInstance.SERVICE).getPort(SignerIntegratedInstance.PORT, CardPort.class);
	}

	@AfterAll
	static void stop()
	{
		// insertCard with no argument puts the card back, as in the reader test, leaving the
		// reader filled.
		SimulatedCardTerminal.getTerminal().insertCard();
		signer.killInstance();
	}

	static void await(BooleanSupplier condition, String what) throws InterruptedException
	{
		// At most 100 checks 200 ms apart, about 20 s. The final assertion evaluates again, so a
		// condition that turns true at the end still passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(200);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	@Test
	void readersAndTheCardBySerialNumberFollowTheReader() throws Exception
	{
		await(() -> port.checkCard(SERIAL), "card " + SERIAL);
		// This serial differs from SERIAL only in its last two characters and must not match, so
		// the whole serial is compared.
		assertFalse(port.checkCard("0102030405060708090A"));
		CardReader[] readers = port.getAvailableCardReader();
		assertEquals(1, readers.length);
		// The service reports the simulated terminal under the terminal's own name.
		assertEquals(SimulatedCardTerminal.getTerminal().getName(), readers[0].getName());
		assertTrue(readers[0].isCardPresent());

		SimulatedCardTerminal.getTerminal().removeCard();
		// The reader is polled, so removal shows up only after a while; await allows for that, and
		// likewise for the reinsertion below.
		await(() -> !port.checkCard(SERIAL), "card removed");
		await(() -> !port.getAvailableCardReader()[0].isCardPresent(), "reader empty");
		SimulatedCardTerminal.getTerminal().insertCard();
		await(() -> port.checkCard(SERIAL), "card back");
	}

	@Test
	void reinitCardsReadsTheCardsAgainOnce() throws Exception
	{
		await(() -> port.checkCard(SERIAL), "card " + SERIAL);
		// each reload takes the reader away and back
		List<Terminal> removed = new CopyOnWriteArrayList<>();
		// Keeps only removal events, one per reload according to the comment above.
		TerminalListener listener = e -> {
			if (e.getType() == TerminalEvent.EVENT_TYPE_TERMINAL_REMOVED)
			{
				removed.add(e.getTerminal());
			}
		};
		CardObjectRegistryImpl.getInstance().addTerminalListener(listener);
		try
		{
			assertTrue(port.reinitCards());
			// Eight checks 400 ms apart, about 3.2 s; the card must be recognised at every check
			// while the reload runs.
			for (int i = 0; i < 8; i++)
			{
				assertTrue(port.checkCard(SERIAL), "check " + i);
				Thread.sleep(400);
			}
		}
		finally
		{
			CardObjectRegistryImpl.getInstance().removeTerminalListener(listener);
		}
		// Exactly one removal means reinitCards reloaded the cards once.
		assertEquals(1, removed.size());
	}

	/** a card restarter, apart from the readers here and not loading the card key store, that sees its one reader go away */
	static void lastReaderGone(Reloader reloader)
	{
		AutoMCardRestarter restarter = new AutoMCardRestarter(null, false);
		// Removing it from the registry's listeners keeps real reader events away, so only the two
		// events below reach it.
		CardObjectRegistryImpl.getInstance().removeTerminalListener(restarter);
		restarter.setReloader(reloader);
		// A dynamic proxy that returns null from every method serves as a reader with no device
		// behind it.
		Terminal reader = (Terminal) Proxy.newProxyInstance(Terminal.class.getClassLoader(), new Class<?>[] { Terminal.class }, (p, m, a) -> null);
		// An add followed by a remove of the same reader: the restarter sees its only reader go
		// away.
		restarter.processEvent(new TerminalEventImpl(reader, TerminalEvent.EVENT_TYPE_TERMINAL_ADDED));
		restarter.processEvent(new TerminalEventImpl(reader, TerminalEvent.EVENT_TYPE_TERMINAL_REMOVED));
	}

	@Test
	void theCardRestarterReloadsOffTheEventThread() throws Exception
	{
		CompletableFuture<Boolean> onEventThread = new CompletableFuture<>();
		lastReaderGone(new Reloader()
		{
			@Override
			public void reload()
			{
				// The no-argument form delegates, so either call records the thread.
				reload(null);
			}

			@Override
			public void reload(ReloadListener listener)
			{
				// Records whether the reload runs on the Swing event thread; the assertion below
				// requires that it does not.
				onEventThread.complete(SwingUtilities.isEventDispatchThread());
			}
		});
		// get waits up to 10 s and throws TimeoutException if reload is never called.
		assertFalse(onEventThread.get(10, TimeUnit.SECONDS));
	}

	@Test
	void aCardRestartWithoutReloaderIsLoggedAsFailed() throws Exception
	{
		List<LoggingEvent> logged = new CopyOnWriteArrayList<>();
		// Captures every event logged by the restarter's logger.
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				logged.add(event);
			}

			@Override
			public void close()
			{
			}

			@Override
			public boolean requiresLayout()
			{
				// Events are stored as they are, so no layout is needed.
				return false;
			}
		};
		Logger.getLogger(AutoMCardRestarter.class).addAppender(appender);
		try
		{
			// no reloader, as after a failed first load of the card key store
			lastReaderGone(null);
			// Waits for an ERROR event, then requires that no "MCard restarted" message was
			// logged.
			await(() -> logged.stream().anyMatch(e -> e.getLevel() == Level.ERROR), "restart failure logged");
			assertFalse(logged.stream().anyMatch(e -> "MCard restarted".equals(e.getMessage())));
		}
		finally
		{
			Logger.getLogger(AutoMCardRestarter.class).removeAppender(appender);
		}
	}

	@Test
	void killInstanceEndsTheSignerAfterCardUse(@TempDir Path dir) throws Exception
	{
		// A security properties file that registers the simulated provider at position 13, so the
		// child JVM finds the "Simulated" terminal type at startup.
		Path security = Files.writeString(dir.resolve("java.security"), "security.provider.13=stub.smartcardio.SimulatedProvider\n");
		int servicePort;
		try (ServerSocket s = new ServerSocket(0))
		{
			servicePort = s.getLocalPort();
		}
		// The child gets the service port, the simulated terminal type, the security file, the
		// card resource and headless mode; its output goes to signer.log.
		Process signerProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-DSERVICEPORT=" + servicePort,
			"-Djavax.smartcardio.TerminalFactory.DefaultType=Simulated", "-Djava.security.properties=" + security,
			"-Dsimcard.file=classpath:/simcard/epo-card.properties", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
			Signer.class.getName()).redirectErrorStream(true).redirectOutput(dir.resolve("signer.log").toFile()).start();
		try
		{
			// SERIVCEPORT is set only around the call that builds the WSDL URL, so that the URL
			// uses the child's port, and is cleared again at once.
			System.setProperty("SERVICEPORT", String.valueOf(servicePort));
			URL wsdl = PortUtils.generateSignerServiceWSDL(Application.DRARIREN_INTEGRATED_SIGNER, false);
			System.clearProperty("SERVICEPORT");
			// Polls until the WSDL can be opened, that is until the child's service answers; an
			// IOException means it is not up yet.
			await(() -> {
				try (InputStream in = wsdl.openStream())
				{
					return true;
				}
				catch (IOException e)
				{
					return false;
				}
			}, "signer at " + wsdl);
			CardPort signerPort = Service.create(wsdl, SignerIntegratedInstance.SERVICE).getPort(SignerIntegratedInstance.PORT, CardPort.class);
			assertEquals(1, signerPort.getAvailableCardReader().length);
			assertTrue(signerPort.reinitCards());
			try
			{
				// The call may fail with WebServiceException, because the answer never arrives.
				signerPort.killInstance();
			}
			catch (WebServiceException e)
			{
				// the service is stopped within the call, before its answer
			}
			// waitFor returns true only if the child exited within 20 s.
			assertTrue(signerProcess.waitFor(20, TimeUnit.SECONDS), "signer still running");
		}
		finally
		{
			// Ends the child if it is still running after a failure; this has no effect on a
			// process that has already exited.
			signerProcess.destroyForcibly();
		}
	}
}
