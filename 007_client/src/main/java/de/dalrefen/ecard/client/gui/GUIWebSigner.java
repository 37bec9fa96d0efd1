/*
 * Runs one process on the calling thread. When a display exists, it shows a small status frame and
 * registers that frame in the shared Document, so other windows can use it as their owner. The
 * return code is mapped to an ErrorCode, and anything but OK is shown through ErrorDialog with the
 * frame as parent. The finally block unregisters and disposes the frame even when process throws.
 */
package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.ProcessInterface;
import de.dalrefen.ecard.client.WebSigner;
import de.dalrefen.ecard.client.gui.dialog.ErrorDialog;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.error.ErrorCode;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main window of the web edition: shown while the process runs.
 */
public final class GUIWebSigner
{
	private static final Logger LOG = LogManager.getLogger(GUIWebSigner.class);

	private GUIWebSigner()
	{
	}

	/**
	 * Runs the process; a failure is shown in the error dialog.
	 *
	 * @return the process's return code
	 */
	public static int start(ProcessInterface process)
	{
		JFrame frame = null;
		// In a headless run the frame stays null, so the error dialog gets a null parent and
		// nothing is disposed.
		if (!GraphicsEnvironment.isHeadless())
		{
			frame = new JFrame(WebSigner.getComponentName() + " " + WebSigner.getComponentVersion());
			frame.getContentPane().add(new JLabel(process.getClass().getSimpleName() + " ..."));
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			Document.getInstance().setFrame(frame);
		}
		try
		{
			int rc = process.process();
			// Numbers the enum does not know map to UNKNOWN for the dialog, but the caller still
			// gets the raw number: rc 42 shows UNKNOWN and returns 42.
			ErrorCode code = ErrorCode.getErrorCodeByID(rc);
			LOG.info("return code {} {}", rc, code);
			if (code != ErrorCode.OK)
			{
				ErrorDialog.showDialog(frame, "websigner", code.name() + ": " + code.getDescription());
			}
			return rc;
		}
		finally
		{
			if (frame != null)
			{
				Document.getInstance().setFrame(null);
				frame.dispose();
			}
		}
	}
}
