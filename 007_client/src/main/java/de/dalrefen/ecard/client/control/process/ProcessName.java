package de.dalrefen.ecard.client.control.process;

/**
 * Name of a process; licence keys are "process/" + name.
 */
public interface ProcessName
{
	String getName();
}
