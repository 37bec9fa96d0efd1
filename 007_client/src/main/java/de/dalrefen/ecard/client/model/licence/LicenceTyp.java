package de.dalrefen.ecard.client.model.licence;

/**
 * How far a licence grants a function.
 */
public enum LicenceTyp
{
	/** not licensed */
	none(false),
	/** licensed to be used in a process */
	use(true);

	private final boolean inProcess;

	LicenceTyp(boolean inProcess)
	{
		this.inProcess = inProcess;
	}

	public boolean useInProcess()
	{
		return inProcess;
	}
}
