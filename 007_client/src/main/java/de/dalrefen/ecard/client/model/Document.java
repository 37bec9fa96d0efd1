/*
 * Holds state shared across the application as one instance: the process and action factories,
 * created once, the application policy (stayOpen at start) and the current main frame. The policy
 * and frame accessors are synchronized, so the GUI and process threads see the latest value. The
 * frame is null while no window is registered; GUIWebSigner sets it only while a process runs.
 */
package de.dalrefen.ecard.client.model;

import de.dalrefen.ecard.client.action.ActionFactory;
import de.dalrefen.ecard.client.control.process.ProcessFactory;
import de.dalrefen.ecard.client.model.licence.ProductFunctions;

import java.awt.Frame;

/**
 * The application model shared by the windows and the processes.
 */
public final class Document
{
	private static final Document INSTANCE = new Document();

	private final ProcessFactory processFactory = new ProcessFactory();

	private final ActionFactory actionFactory = new ActionFactory();

	private ApplicationPolicy applicationPolicy = ApplicationPolicy.stayOpen;

	private Frame frame;

	private Document()
	{
	}

	public static Document getInstance()
	{
		return INSTANCE;
	}

	public ProcessFactory getProcessFactory()
	{
		return processFactory;
	}

	public ActionFactory getActionFactory()
	{
		return actionFactory;
	}

	public synchronized void setApplicationPolicy(ApplicationPolicy applicationPolicy)
	{
		this.applicationPolicy = applicationPolicy;
	}

	public synchronized ApplicationPolicy getApplicationPolicy()
	{
		return applicationPolicy;
	}

	/**
	 * @return the functions of the licence the configuration was initialised with
	 */
	public ProductFunctions getProductFunctions()
	{
		// Reads through to Config on every call, so this throws IllegalStateException until
		// Config.init has run.
		return Config.getInstance().getProductFunctions();
	}

	public synchronized Frame getFrame()
	{
		return frame;
	}

	public synchronized void setFrame(Frame frame)
	{
		this.frame = frame;
	}
}
