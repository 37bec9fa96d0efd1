/*
 * Builds Swing actions for choosing a key device. Each action is named by the device tag and, when
 * fired, tells the key provider that this device was selected.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.gui.dialog.ErrorDialog;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.keyprovider.AbstractKeyProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Creates the signer's actions.
 */
public class ActionFactory
{
	/**
	 * @return an action selecting the key device (IFD) of the key provider
	 */
	public ActionListener createIFDSelectionAction(final AbstractKeyProvider keyProvider, final String ifdTag)
	{
		return new AbstractSignerAction(ifdTag)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					keyProvider.ifdSelected(ifdTag);
				}
				catch (SignerException ex)
				{
					// A failed selection is shown in an error dialog over the main frame;
					// exceptions other than SignerException are not caught here.
					ErrorDialog.showDialog(Document.getInstance().getFrame(), "error.import", ex.getMessage());
				}
			}
		};
	}
}
