/*
 * Base for a process step: it holds the parent process, the registered listeners, the step's
 * XMLProperties config and a separate set of application properties. startState and finishState
 * switch the listeners' active flag and empty the "boreum" folder under java.io.tmpdir;
 * cancelState and resetProcess empty it as well. Form changes reach the listeners through
 * formularChanged once setProcessFormular has registered the step. Config comes in through
 * setDefaults and goes out through getDefaults, which first copies the application properties in
 * under the "application" node. The parent must be set before startState, finishState or
 * getLicenceTypKey, since they dereference it.
 */
package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.formular.FormularChangeListener;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation der Calls vom Step zum Process.
 */
public abstract class Step implements StepI, FormularChangeListener {

	/**
	 * Node under which application properties are stored inside the step config.
	 */
	private static final String APPLICATION_NODE_KEY = "application";

	protected ProcessI parent;

	/**
	 * Listener, die sich am Step fuer Aenderungen registrieren, z.B.
	 * Aenderungen am Formular.
	 */
	protected List<StepChangedListener> stateChangeListener;

	/**
	 * die Applicationsdaten, die mit jeder Config gespeichert werden muessen.
	 */
	protected Properties applicationProperties;

	/**
	 * die individuellen Einstellung bzw. Config des Steps.
	 */
	protected XMLProperties stepProperties;

	protected final StepFactory.StepName stepName;

	protected JComponent viewPanel;

	private static final Logger LOG = LogManager.getLogger(Step.class);

	/**
	 * stepProperties stays null until setDefaults or getDefaults sets it.
	 */
	protected Step(StepFactory.StepName newStepName) {
		this.stepName = newStepName;
		applicationProperties = new Properties();
	}

	@Override
	public StepFactory.StepName getStepName() {
		return stepName;
	}

	@Override
	public JComponent getJComponent() {
		return viewPanel;
	}

	@Override
	public ProcessI getParent() {
		return parent;
	}

	@Override
	public void setParent(ProcessI parent) {
		this.parent = parent;
	}

	@Override
	public void removeStateChangeListener(StepChangedListener changeListener) {
		if (stateChangeListener != null) {
			stateChangeListener.remove(changeListener);
		}
	}

	@Override
	public void addStateChangeListener(StepChangedListener changeListener) {
		// The list is created on first registration.
		if (this.stateChangeListener == null) {
			this.stateChangeListener = new ArrayList<>();
		}
		// Duplicates, judged by equals, are not added twice.
		if (!this.stateChangeListener.contains(changeListener)) {
			this.stateChangeListener.add(changeListener);
		}
	}

	protected void notifyAllStateChangeListener(Object oldValue, Object newValue) {
		// Notifies only on a real change: null to "a" notifies, "a" to "a" and null to null do
		// not.
		boolean changedValue = (oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue));
		if (changedValue) {
			notifyAllStateChangeListener();
		}
	}

	private void notifyAllStateChangeListener() {
		if (this.stateChangeListener == null) {
			// nix zu tun
			return;
		}
		for (StepChangedListener changeListener : this.stateChangeListener) {
			// Each listener gets a new ChangeEvent whose source is this step.
			changeListener.stateChanged(new ChangeEvent(this));
		}
	}

	private void setActiveStep(boolean active) {
		// Throws if no parent has been set.
		LOG.trace("Set active : {}:{} : {}", getParent().getProcessName(), getStepName().getName(), active);
		if (this.stateChangeListener == null) {
			// nix zu tun
			return;
		}
		for (StepChangedListener changeListener : this.stateChangeListener) {
			changeListener.setActive(active);
		}
	}

	@Override
	public boolean startState() {
		LOG.info("Start {}:{}", getParent().getProcessName(), getStepName().getName());
		// Empties the temp folder and activates listeners; the result is true only when a form is
		// available.
		deleteTempFolder();
		setActiveStep(true);

		return getForm() != null;
	}

	@Override
	public boolean cancelState() {
		LOG.info("Abbrechen {}", getStepName().getName());
		// alle temp Files loeschen.
		deleteTempFolder();
		return true;
	}

	@Override
	public void finishState() {
		LOG.trace("setActiveStep false...");
		// Deactivates listeners first, then empties the temp folder.
		setActiveStep(false);
		deleteTempFolder();
	}

	@Override
	public Properties getDefaults() {
		if (stepProperties == null) {
			stepProperties = new XMLProperties();
		}
		// The application properties are copied in on every call, and a clone is returned rather
		// than the field.
		stepProperties.addAll(APPLICATION_NODE_KEY, applicationProperties);
		return (Properties) stepProperties.clone();
	}

	@Override
	public void setDefaults(XMLProperties propertiesForNode) {
		if (propertiesForNode != null) {
			// A null argument is ignored; otherwise the passed object itself becomes
			// stepProperties, so later changes on either side are shared.
			applicationProperties = propertiesForNode.getPropertiesForNode(APPLICATION_NODE_KEY);
			stepProperties = propertiesForNode;
		}
	}

	@Override
	public Properties getApplicationProperties() {
		return (Properties) applicationProperties.clone();
	}

	@Override
	public String getApplicationProperty(String key) {
		return applicationProperties.getProperty(key);
	}

	public Properties getStepProperties() {
		// Requires stepProperties to be non-null.
		return (Properties) stepProperties.clone();
	}

	@Override
	public void setApplicationProperty(String key, String value) {
		applicationProperties.setProperty(key, value);
	}

	@Override
	public boolean setProcessFormular(StepFormular formular) {
		LOG.info(getStepName().getName());
		// Registers this step so formularChanged receives the form's events; always returns true.
		formular.addFormularChangeListener(this);
		return true;
	}

	@Override
	public void formularChanged(FormularChangedEvent ev) {
		// Only events for this step's name notify, with no old/new value comparison.
		if (ev.changedFormular(getStepName())) {
			notifyAllStateChangeListener();
		}
	}

	public LicenceTyp getLicenceTyp() {
		String key = getLicenceTypKey();
		return Document.getInstance().getProductFunctions().getLicence(key);
	}

	/**
	 * Lizenz Schluessel aus Processname und Step zusammensetzen.
	 */
	public String getLicenceTypKey() {
		// Example: step selectfiles in a process named X gives "process/X/sourcefolder";
		// selectcertificates and selectkeys both map to "/key", and steps not listed get the bare
		// process key.
		String processname = "process/" + parent.getProcessName().getName();
		switch (getStepName()) {
			case selectcertificates:
			case selectkeys:
				processname += "/key";
				break;
			case selectfiles:
				processname += "/sourcefolder";
				break;
			case selecttargetfolder:
				processname += "/targetfolder";
				break;
			case options:
				processname += "/" + StepFactory.StepName.options.name();
				break;
			case addTrustedCertificate:
				processname += "/" + StepFactory.StepName.addTrustedCertificate.name();
				break;
			default:
				break;
		}
		return processname;
	}

	@Override
	public String getInCompleteDetails() {
		if (isStateComplete()) {
			return null;
		}
		// Incomplete steps get the tooltip text found under "<step name>.incomplete.tooltip".
		return Messages.getString(getStepName().getName() + ".incomplete.tooltip");
	}

	@Override
	public void resetProcess() {
		LOG.info(getStepName().getName());
		deleteTempFolder();
	}

	public static File getTempFolder() {
		File temp = new File(new File(System.getProperty("java.io.tmpdir")), "boreum");
		// A failed mkdirs is only logged; the File is returned either way.
		if (!temp.exists() && !temp.mkdirs()) {
			LOG.debug("could not create folder: {}", temp);
		}
		return temp;
	}

	protected void deleteTempFolder() {
		// Builds the same path as getTempFolder without creating it, and deletes only when it
		// exists.
		File temp = new File(System.getProperty("java.io.tmpdir"));
		File signerFolder = new File(temp, "boreum");
		if (signerFolder.exists()) {
			Utils.deleteRecursive(signerFolder, true);
		}
	}

}
