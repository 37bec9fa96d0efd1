package de.dalrefen.ecard.client.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * State of the signer framework.
 */
@XmlType(name = "frameworkStatus", namespace = "drariren")
public class FrameworkStatus
{
	/**
	 * none: no signer; ready: waiting for a job; running: a job runs.
	 */
	@XmlType(name = "frameworkState", namespace = "drariren")
	@XmlEnum
	public enum FrameworkState
	{
		none, ready, running
	}

	private FrameworkState state;

	public FrameworkStatus()
	{
	}

	public FrameworkStatus(FrameworkState state)
	{
		this.state = state;
	}

	public FrameworkState getState()
	{
		return state;
	}

	public void setState(FrameworkState state)
	{
		this.state = state;
	}
}
