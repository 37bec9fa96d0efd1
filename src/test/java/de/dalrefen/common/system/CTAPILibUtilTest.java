package de.dalrefen.common.system;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * CTAPILibUtil over the native bridge (jsb) in target/native, the tests' library path: of the
 * libraries there the CT-API driver stand-in is a CT-API library, jsb itself is not.
 */
class CTAPILibUtilTest {

	@Test
	void reportsTheCTAPILibrariesOfADirectory() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			CTAPILibUtil.main(new String[] { "-d", System.getProperty("java.library.path"), "-p", ".*" });
		} finally {
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		assertTrue(text.contains("Count of matching libraries: 1"), text);
		assertTrue(text.contains("libctapi-sim.so"), text);
		assertFalse(text.contains("libjsb.so"), text);
	}
}
