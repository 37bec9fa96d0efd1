package de.dalrefen.ecard.client.control.step;

import javax.swing.event.ChangeEvent;

/**
 * Told when a step's state changes and when it becomes (in)active.
 */
public interface StepChangedListener
{
	void stateChanged(ChangeEvent e);

	void setActive(boolean active);
}
