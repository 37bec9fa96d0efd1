/*
 * Base of the step forms: holds the step's name and its change listeners, and subclasses call
 * fireFormularChanged after changing values so each listener gets an event naming this form and
 * its step.
 */
package de.dalrefen.ecard.client.model.formular.steps;

import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.model.formular.FormularChangeListener;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The values a step's form holds.
 */
public class StepFormular
{
	private final StepFactory.StepName stepName;

	/**
	 * Copy-on-write, so fireFormularChanged iterates over a snapshot while other threads add
	 * listeners.
	 */
	private final List<FormularChangeListener> listeners = new CopyOnWriteArrayList<>();

	public StepFormular(StepFactory.StepName stepName)
	{
		this.stepName = stepName;
	}

	public void addFormularChangeListener(FormularChangeListener listener)
	{
		// A listener registered twice is still called only once per change.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	protected void fireFormularChanged()
	{
		FormularChangedEvent ev = new FormularChangedEvent(this, stepName);
		for (FormularChangeListener listener : listeners)
		{
			listener.formularChanged(ev);
		}
	}
}
