package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.model.formular.steps.StepFormular;

/**
 * A step that keeps its form and may be skipped once complete.
 */
public abstract class SkippableStep extends Step
{
	protected StepFormular form;

	protected SkippableStep(StepFactory.StepName stepName)
	{
		super(stepName);
	}

	@Override
	public boolean setProcessFormular(StepFormular formular)
	{
		form = formular;
		return super.setProcessFormular(formular);
	}

	@Override
	public StepFormular getForm()
	{
		return form;
	}
}
