package de.dalrefen.ecard.client.action;

import javax.swing.AbstractAction;

/**
 * Base of the signer's actions; its class also anchors the signer's resources.
 */
public abstract class AbstractSignerAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	protected AbstractSignerAction(String name)
	{
		super(name);
	}
}
