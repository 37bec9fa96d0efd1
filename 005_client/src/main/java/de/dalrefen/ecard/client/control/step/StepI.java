package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * A step of a process's wizard.
 */
public interface StepI
{
	StepFactory.StepName getStepName();

	JComponent getJComponent();

	ProcessI getParent();

	void setParent(ProcessI parent);

	void addStateChangeListener(StepChangedListener changeListener);

	void removeStateChangeListener(StepChangedListener changeListener);

	/**
	 * @return whether the step can start (it has its form)
	 */
	boolean startState();

	boolean cancelState();

	void finishState();

	Properties getDefaults();

	void setDefaults(XMLProperties propertiesForNode);

	Properties getApplicationProperties();

	String getApplicationProperty(String key);

	void setApplicationProperty(String key, String value);

	boolean setProcessFormular(StepFormular formular);

	/**
	 * @return why the step is not complete, null if it is
	 */
	String getInCompleteDetails();

	void resetProcess();

	boolean isStateComplete();

	/**
	 * @return the step's form, null while it has none
	 */
	StepFormular getForm();
}
