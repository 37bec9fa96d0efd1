package de.dalrefen.ecard.client.model.formular;

/**
 * Told when a form's values change.
 */
public interface FormularChangeListener extends java.util.EventListener
{
	void formularChanged(FormularChangedEvent ev);
}
