/*
 * Checks that syncExec keeps reading a child's streams while the child runs, so output far larger
 * than a pipe buffer neither blocks the child nor hangs the call.
 */
package de.dalrefen.common.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ProcessUtilTest
{
	@Test
	void syncExecReturnsOutputLargerThanThePipeBuffer()
	{
		ProcessResult result = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ProcessUtil.syncExec(new String[] {
				"sh", "-c", "yes out | head -c 200000; yes err | head -c 200000 >&2; exit 3" }));
		assertEquals(3, result.getExitValue());
		assertEquals(200000, result.getOutput().length());
		// Exactly 200000 characters that start with "err" means getOutput holds the error stream's
		// text.
		assertTrue(result.getOutput().startsWith("err\n"));
	}
}
