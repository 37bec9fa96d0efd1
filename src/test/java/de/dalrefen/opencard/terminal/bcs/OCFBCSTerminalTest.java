/*
 * Runs the card key store and signature path against a CT-API reader whose native library is
 * loaded from target/native, configured through a user configuration file written to a temporary
 * directory. The static setup sets system properties and registers the security providers once,
 * and the three tests run in the order their Order annotations give. assertSigns loads the OCF key
 * store, checks which terminal class the registry built, signs with the card key, verifies the
 * value with the certificate of the same alias and stores the key store back. The third test
 * builds a terminal on the same library directly and counts card-inserted events from another
 * thread and from its own poll.
 */
package de.dalrefen.opencard.terminal.bcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import de.dalrefen.basecard.terminal.bcs.impl.JCTAPITerminalImpl;
import de.dalrefen.basecard.terminal.bcs.impl.JCTAPITerminalInfoImpl;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.gov2.jca_provider.OCFKeyStoreParameterInputStream;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.java.ctapi.JCTAPILibraryManager;
import de.dalrefen.java.ctapi.impl.JCTAPIFactoryImpl;
import de.dalrefen.userconf.impl.DefaultUserConfigurationManager;

/**
 * A user configuration naming the CT-API driver stand-in (target/native/libctapi-sim.so), whose
 * reader holds NetKey cards: the JCA example of the README loads the key store "OCF" and signs
 * with the card's key through the CT-API reader, with the PIN given, and on a class 3 reader with
 * the PIN typed on its keypad; a poll of the reader returns only after the cards another poll found are told of.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OCFBCSTerminalTest {

	/**
	 * Static so the BeforeAll method can write into it; one directory serves every test of the
	 * class.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void userConfiguration() throws Exception {
		// a NetKey card in each of the reader's two ICC slots (JCTAPITerminalImpl takes no fewer than two functional units)
		System.setProperty("simcard.file", "classpath:/simcard/netkey30m-card.properties,classpath:/simcard/netkey30m-card.properties");
		System.setProperty("PIN_GUI_ENABLED", "false");
		// The configuration disables the PC/SC driver and enables CT-API with one terminal on port
		// 1, ctn 1; the two %s slots take the JVM's os.arch and the absolute library path, so the
		// arch entry matches the running JVM under LINUX.
		Path userconf = Files.writeString(dir.resolve("userconf.xml"), """
				<uc:userConfiguration xmlns:uc="http://www.drariren.com/userconf/xml/userConf.xsd">
				  <smartcard>
				    <drivers>
				      <driver><name>PCSC</name><enabled>false</enabled></driver>
				      <driver><name>CTAPI</name><enabled>true</enabled></driver>
				    </drivers>
				    <natives>
				      <native id="sim"><name>CT-API driver stand-in</name>
				        <os><name>LINUX</name><arch><name>%s</name><library><file>%s</file></library></arch></os>
				      </native>
				    </natives>
				    <terminals>
				      <terminal id="ct">
				        <name>CT-API Reader</name><enabled>true</enabled>
				        <types><ctapi><enabled>true</enabled><sets><set><library ref="sim"/><port>1</port><ctn>1</ctn></set></sets></ctapi></types>
				      </terminal>
				    </terminals>
				  </smartcard>
				</uc:userConfiguration>
				""".formatted(System.getProperty("os.arch"), Path.of("target/native/libctapi-sim.so").toAbsolutePath()));
		// Set before the providers are registered, so the configuration manager finds the written
		// file when the key store is first loaded.
		System.setProperty(DefaultUserConfigurationManager.SYSTEM_PROPERTY_FILE, userconf.toString());
		// BouncyCastle goes in first; the OCF provider is the one the key store and signing
		// lookups below name explicitly.
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new OCFProvider());
	}

	@Test
	@Order(1)
	void signsThroughTheCTAPIReader() throws Exception {
		// The PIN is handed over in code, and the registry is expected to have built the plain
		// OCFBCSTerminal for this reader.
		assertSigns("123456".toCharArray(), OCFBCSTerminal.class);
	}

	@Test
	@Order(2)
	void signsWithThePinTypedOnAClass3Reader() throws Exception {
		// The keypad PIN comes from this property, while null is passed as the PIN below, so the
		// key can only be unlocked through the keypad path.
		System.setProperty("simcard.pinpad.pin", "123456");
		try {
			assertSigns(null, OCFBCSClass3Terminal.class);
		} finally {
			// Cleared in finally so the following test sees no keypad PIN even when this one
			// fails.
			System.clearProperty("simcard.pinpad.pin");
		}
	}

	@Test
	@Order(3)
	void aPollReturnsOnlyAfterTheCardsTheRegistrysPollerFoundAreToldOf() throws Exception {
		// Builds the terminal implementation directly from the library with the arguments 2 and 1,
		// outside the registry, using the CT-API implementation chosen by the current system's
		// ordinal.
		JCTAPITerminalImpl bcs = new JCTAPITerminalImpl(new JCTAPITerminalInfoImpl(JCTAPILibraryManager.getLibraryManager()
				.loadLibrary(Path.of("target/native/libctapi-sim.so").toAbsolutePath().toString()), 2, 1),
				JCTAPIFactoryImpl.getFactory().getImplementation(SystemEnum.getCurrentSystem().ordinal()));
		OCFBCSTerminal terminal = new OCFBCSTerminal("CT-API Reader 2", "ctn 2", bcs);
		Thread caller = Thread.currentThread();
		// Released by the first event delivered on a thread other than the caller's, so the
		// caller's poll starts while that delivery is still asleep.
		CountDownLatch pollerTells = new CountDownLatch(1);
		// Counts events from every thread; the test expects two by the time the caller's poll
		// returns.
		AtomicInteger told = new AtomicInteger();
		CTListener listener = new CTListener() {
			public void cardInserted(CardTerminalEvent event) throws CardTerminalException {
				// Only deliveries from another thread sleep 500 ms; that delay is what the
				// caller's poll has to wait out.
				if (Thread.currentThread() != caller) {
					// the poller is slow to tell of the first card
					pollerTells.countDown();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						throw new CardTerminalException(e.getMessage());
					}
				}
				// Incremented after the sleep, so a poll that returned before the other delivery
				// finished would leave the count short.
				told.incrementAndGet();
			}

			public void cardRemoved(CardTerminalEvent event) {
			}
		};
		// Registered before open so no event from the new terminal is missed.
		EventGenerator.getGenerator().addCTListener(listener);
		terminal.open();
		try {
			// Blocks until another thread has begun telling of its first card.
			pollerTells.await();
			terminal.poll();
			// Two events means the poll waited for the other thread's delivery instead of
			// returning at once.
			assertEquals(2, told.get());
		} finally {
			// Both cleanup steps run even after a failed assertion, the listener being removed so
			// later tests do not count into it.
			terminal.close();
			EventGenerator.getGenerator().removeCTListener(listener);
		}
	}

	/**
	 * Shared by the first two tests; a null pin means getKey is called without a PIN, leaving
	 * entry to the reader.
	 */
	private static void assertSigns(char[] pin, Class<?> terminal) throws Exception {
		KeyStore ks = KeyStore.getInstance("OCF", "OCF");
		ks.load(new OCFKeyStoreParameterInputStream(), null);
		try {
			// the load reports the cards present, also where the registry's poller found them first
			String alias = Collections.list(ks.aliases()).stream().filter(a -> a.contains("AdvancedSignatureKey")).findFirst().orElse(null);
			assertNotNull(alias, "no card key in the key store");
			// The class of the first registered terminal tells whether the configuration produced
			// the class 3 variant.
			assertEquals(terminal, CardTerminalRegistry.getRegistry().getCardTerminals().nextElement().getClass());
			byte[] data = "signed through CT-API".getBytes(StandardCharsets.UTF_8);
			Signature s = Signature.getInstance("SHA256withRSA", "OCF");
			// The PIN given here, or none for the keypad case, unlocks the card key that signs
			// through the reader.
			s.initSign((PrivateKey) ks.getKey(alias, pin));
			s.update(data);
			byte[] value = s.sign();
			// Verified with the default provider rather than OCF, against the certificate stored
			// under the same alias.
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(ks.getCertificate(alias));
			verifier.update(data);
			assertTrue(verifier.verify(value));
		} finally {
			// Runs in finally, with null stream and password, whether or not signing succeeded.
			ks.store(null, null);
		}
	}

}
