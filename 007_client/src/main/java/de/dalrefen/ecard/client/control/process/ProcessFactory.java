package de.dalrefen.ecard.client.control.process;

import de.dalrefen.ecard.client.util.XMLProperties;

/**
 * Holds the process shown and the process settings of the configuration.
 */
public class ProcessFactory
{
	private final ProcessChoose processChoose = new ProcessChoose();

	private XMLProperties properties = new XMLProperties();

	public ProcessChoose getProcessChoose()
	{
		return processChoose;
	}

	public synchronized void setProperties(XMLProperties properties)
	{
		this.properties = properties;
	}

	public synchronized XMLProperties getProperties()
	{
		return properties;
	}

	/**
	 * The choice of the process shown.
	 */
	public static class ProcessChoose
	{
		private ProcessName shown;

		public synchronized void showProcess(ProcessName processName)
		{
			shown = processName;
		}

		public synchronized ProcessName getShownProcess()
		{
			return shown;
		}
	}
}
