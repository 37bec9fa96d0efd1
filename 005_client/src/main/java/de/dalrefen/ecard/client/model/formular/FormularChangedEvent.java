package de.dalrefen.ecard.client.model.formular;

import de.dalrefen.ecard.client.control.step.StepFactory;

import java.util.EventObject;

/**
 * A change of the form of one step.
 */
public class FormularChangedEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final StepFactory.StepName stepName;

	public FormularChangedEvent(Object source, StepFactory.StepName stepName)
	{
		super(source);
		this.stepName = stepName;
	}

	/**
	 * @return whether the form of that step changed
	 */
	public boolean changedFormular(StepFactory.StepName name)
	{
		return stepName == name;
	}
}
