package de.dalrefen.ecard.client.control.process;

/**
 * A process made of steps.
 */
public interface ProcessI
{
	ProcessName getProcessName();
}
