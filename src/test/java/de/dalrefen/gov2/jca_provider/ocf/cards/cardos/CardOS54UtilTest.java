/*
 * Runs CardOS54Util.main while an in-memory appender collects the messages of that class's logger,
 * then checks that the BC provider is registered, that at least one logged line names Cipher.RSA,
 * and that exactly four logged lines name an OAEP transformation supplied by BC.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/** The developer check CardOS54Util.main: BC registered, its RSA ciphers and the four OAEP transformations logged. */
class CardOS54UtilTest {

	@Test
	void mainFindsTheOaepTransformations() throws Exception {
		List<String> lines = new ArrayList<>();
		Logger logger = Logger.getLogger(CardOS54Util.class);
		Level level = logger.getLevel();
		// Keeps only each event's message as a string; no layout is applied, so requiresLayout
		// reports false.
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				lines.add(String.valueOf(event.getMessage()));
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		logger.addAppender(appender);
		// DEBUG lets messages from DEBUG upward reach the appender, whatever level the
		// configuration set.
		logger.setLevel(Level.DEBUG);
		try {
			CardOS54Util.main(new String[0]);
		} finally {
			logger.removeAppender(appender);
			logger.setLevel(level);
		}
		assertNotNull(java.security.Security.getProvider("BC"));
		assertTrue(lines.stream().anyMatch(l -> l.contains("Cipher.RSA")), lines.toString());
		// The pattern admits SHA224, 256, 384 and 512, one line each; a missing or repeated line
		// changes the count from 4.
		assertEquals(4, lines.stream().filter(l -> l.matches("Cipher.RSA/NONE/OAEPWithSHA(224|256|384|512)AndMGF1Padding, .*algorithm from: BC")).count(), lines.toString());
	}
}
