package de.dalrefen.ecard.client.verify;

import de.dalrefen.ecard.client.AbstractWebProcess;
import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.model.error.ErrorCode;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The verify process: its file selection step is licensed under process/verify/sourcefolder.
 */
public class Validate extends AbstractWebProcess
{
	private static final Logger LOG = LogManager.getLogger(Validate.class);

	public Validate(SignerProperties props)
	{
		super(props, "verify");
	}

	@Override
	protected List<String> getLicensedFunctions()
	{
		return licensed("process/verify/sourcefolder");
	}

	@Override
	protected int run(List<String> licensedFunctions)
	{
		// the validation wizard that would run the licensed steps is not part of this build
		LOG.error("licensed functions {}: no validation wizard to run them", licensedFunctions);
		return ErrorCode.PROCESS_FAILED.getReturnCode();
	}
}
