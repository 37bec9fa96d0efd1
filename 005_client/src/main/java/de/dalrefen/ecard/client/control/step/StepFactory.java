/*
 * Holds the StepName enum, which names each kind of wizard step.
 */
package de.dalrefen.ecard.client.control.step;

/**
 * The kinds of wizard steps.
 */
public class StepFactory
{
	public enum StepName
	{
		selectfiles, selectkeys, selectcertificates, selecttargetfolder, options, addTrustedCertificate;

		/**
		 * Returns the constant's own identifier, so the lower-case constant names are also the
		 * text used.
		 */
		public String getName()
		{
			return name();
		}
	}
}
