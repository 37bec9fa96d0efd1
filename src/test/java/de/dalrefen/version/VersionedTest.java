/*
 * Checks how component versions are read from named resources and packed into a double with three
 * decimal digits per part: 2.4.17 becomes 2 × 1,000,000,000 + 4 × 1,000,000 + 17 × 1,000 =
 * 2,004,017,000, and 1,000,000,000 stands for 1.0.0.
 */
package de.dalrefen.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class VersionedTest
{
	@Test
	void componentVersionIsPackedAndSplitAgain()
	{
		assertEquals(1000000000d, Versioned.Util.getComponentInfoVersion("mcard.version"));
		double v = Versioned.Util.getComponentInfoVersion("test.version");
		assertEquals(2004017000d, v);
		assertEquals("2.4.17", Versioned.Util.getVersionString(v));
		// getMinor returns the lowest of the three parts, 17 for 2,004,017,000.
		assertEquals(17, Versioned.Util.getMinor(v));
	}

	@Test
	void missingResourceIsRejected()
	{
		// A resource that does not exist is rejected with an exception rather than read as a zero
		// version.
		assertThrows(IllegalArgumentException.class, () -> Versioned.Util.getComponentInfoVersion("no.such.version"));
	}
}
