package de.dalrefen.ecard.client.decrypt;

import de.dalrefen.ecard.client.AbstractWebProcess;
import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.model.error.ErrorCode;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The web edition's decrypt process.
 */
public class Decrypt extends AbstractWebProcess
{
	private static final Logger LOG = LogManager.getLogger(Decrypt.class);

	public Decrypt(SignerProperties props)
	{
		super(props, "decrypt");
	}

	@Override
	protected int run(List<String> licensedKeyProviders)
	{
		// the key provider wizard that would use the licensed providers is not part of this build
		LOG.error("licensed key providers {}: no key provider wizard to run them", licensedKeyProviders);
		return ErrorCode.PROCESS_FAILED.getReturnCode();
	}
}
