/*
 * Checks that KeyProviderStep's pin-cache flag, once set, reads back through the getter and is
 * stored in the step's defaults at keyprovider/_0/usePinCache.
 */
package de.dalrefen.ecard.client.control.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.util.XMLProperties;

import org.junit.jupiter.api.Test;

/**
 * The key step's settings under keyprovider/_0.
 */
class KeyProviderStepTest
{
	@Test
	void pinCacheFlagIsReadWhereItIsWritten()
	{
		// The empty braces make an anonymous subclass. It gets a parent whose process name is
		// "sign" and empty defaults before the flag is set.
		KeyProviderStep step = new KeyProviderStep(StepFactory.StepName.selectkeys, KeyUsage.SIGNATURE)
		{
		};
		ProcessName sign = () -> "sign";
		step.setParent(() -> sign);
		step.setDefaults(new XMLProperties());
		step.setUsePinCache(true);
		assertTrue(step.isUsePinCache());
		assertEquals("true", step.getDefaults().getProperty("keyprovider/_0/usePinCache"));
	}
}
