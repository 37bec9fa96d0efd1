package de.dalrefen.gov2.jca_provider.ocf;

/**
 * Progress of one card operation (sign, authenticate, decrypt ...) as reported to a
 * {@link ProgressSessionListener}: the kind of operation, the planned steps, the step reached and a
 * message for the current step.
 */
public class ProgressSession
{
	private final int kind;

	private int stepCount = 0;

	private int currentStep = 0;

	private String progressMessage = null;

	public ProgressSession(int kind)
	{
		this.kind = kind;
	}

	public int getKind()
	{
		return kind;
	}

	public synchronized int getStepCount()
	{
		return stepCount;
	}

	public synchronized void setStepCount(int stepCount)
	{
		this.stepCount = stepCount;
	}

	public synchronized int getCurrentStep()
	{
		return currentStep;
	}

	/** One step on, at most up to the step count (callers step on until the two are equal). */
	public synchronized void increaseCurrentStep()
	{
		if (currentStep < stepCount)
		{
			currentStep++;
		}
	}

	public synchronized String getProgressMessage()
	{
		return progressMessage;
	}

	public synchronized void setProgressMessage(String progressMessage)
	{
		this.progressMessage = progressMessage;
	}

	@Override
	public String toString()
	{
		return "ProgressSession[kind=" + kind + ", step " + getCurrentStep() + "/" + getStepCount() + ": " + getProgressMessage() + "]";
	}
}
