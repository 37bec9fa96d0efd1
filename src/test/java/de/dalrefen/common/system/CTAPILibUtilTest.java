package de.dalrefen.common.system;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CTAPILibUtil goes through the native bridge (jsb), which is not built here: the missing library
 * is reported.
 */
class CTAPILibUtilTest {

	@Test
	void reportsMissingNativeBridge(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("libctdummy.so"));
		UnsatisfiedLinkError e = assertThrows(UnsatisfiedLinkError.class,
				() -> CTAPILibUtil.main(new String[] { "-d", dir.toString(), "-p", "ct.*" }));
		assertTrue(e.getMessage().contains("jsb"), e.getMessage());
	}
}
