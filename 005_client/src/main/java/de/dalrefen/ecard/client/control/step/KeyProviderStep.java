/*
 * Keeps the key providers chosen in a step in step with the step's XML config. Alias, add and
 * remove calls go to the form when it is a SelectKeysFormular, and the form's provider list for
 * this step's keyUsage is then written back into stepProperties by replacePropertiesProviderList.
 * Software keys are stored under keyprovider/_0/ (key file path, alias, pin-cache flag) and card
 * keys under keyprovider/_1/cardKP/ (serial number, alias). The getFromConfig methods and
 * isUsePinCache read those same paths back. isStateComplete judges the form's providers against
 * the licences for this step's licence key.
 */
package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;
import de.dalrefen.ecard.client.model.keyprovider.AbstractKeyProvider;
import de.dalrefen.ecard.client.model.keyprovider.BNotKServiceKey;
import de.dalrefen.ecard.client.model.keyprovider.CardKey;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.ecard.client.model.keyprovider.SignServiceKey;
import de.dalrefen.ecard.client.model.keyprovider.SoftwareKey;
import de.dalrefen.ecard.client.model.licence.ProductFunctions;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import lombok.extern.slf4j.Slf4j;

/**
 * Basis Implementierung fuer alle Step die auf KeyProvider (Zugriffsobjekte
 * fuer Schluessel) Zugreifen muessen. Diese KeyProvider muessen im Step
 * verwaltet werden.
 */
@Slf4j
public abstract class KeyProviderStep extends SkippableStep {

	/**
	 * Passed to every SelectKeysFormular call to pick the provider list this step reads and
	 * writes.
	 */
	public final KeyUsage keyUsage;

	protected JComponent lastSelectedJComponent;

	/**
	 * Segments joined with "/" into property keys, e.g. KEYPROVIDER_KEY + "/_0/" + SOFTWAREKP_KEY
	 * gives "keyprovider/_0/softwareKP"; slot _0 holds the software key and _1 the card key.
	 */
	protected static final String KEYPROVIDER_KEY = "keyprovider";

	protected static final String UID_KEY = "uid";

	protected static final String SOFTWAREKP_KEY = "softwareKP";

	protected static final String CARDKP_KEY = "cardKP";

	protected static final String ALIAS_KEY = "alias";

	protected static final String SERIALNUMBER_KEY = "serialnumber";

	/**
	 * liste der Schluessel Provider die INNERHALB des Step zugewiesen wurden.
	 */
	private List<AbstractKeyProvider> keyProviderList = new ArrayList<>();

	/**
	 * Der eine fuer die lokale Signaturkarte selektierte Schluessel Provider
	 */
	private AbstractKeyProvider selectedKeyProvider;

	protected KeyProviderStep(StepFactory.StepName sn, KeyUsage ku) {
		super(sn);
		keyUsage = ku;
	}

	/**
	 * Liste der Schluessel Provider die im Step angelegt wurden.
	 * 
	 * @return die Liste der K Provider aus dem Step
	 */
	public List<AbstractKeyProvider> getKeyProviderList() {
		// Returns the field itself, not a copy.
		return keyProviderList;
	}

	/**
	 * wird auf den selektierten K Provider der lokalen Karte gesetzt
	 * 
	 * @param selectedKeyProvider
	 */
	public void setSelectedKeyProvider(AbstractKeyProvider selectedKeyProvider) {
		log.trace("set selectedKeyProvider : '{}'", selectedKeyProvider == null ? "" : selectedKeyProvider.getIFDName());
		this.selectedKeyProvider = selectedKeyProvider;
	}

	/**
	 * den selektierten Karten Provider der lokalen Signaturkarte zurueckgeben
	 * 
	 * @return der K Provider des stepps
	 */
	public KeyProvider getSelectedKeyProvider() {
		// May return null when nothing was selected; the log then prints "kein".
		log.trace("selectedKeyProvider : '{}'", selectedKeyProvider == null ? "kein" : selectedKeyProvider.getIFDName());
		return selectedKeyProvider;
	}

	/**
	 * wird bei Auswahl eines Schluessels gerufen. Es wird der K Provider und
	 * das Alias des Schluessels uebergeben
	 * 
	 * @param kp
	 * @param alias
	 */
	public void setSelectedAlias(KeyProvider kp, String alias) {
		log.trace("");
		// With any other form type the call is ignored and the stored config stays as it was.
		if (form instanceof SelectKeysFormular) {
			((SelectKeysFormular) form).setSelectedAlias(kp, alias, keyUsage);
			// Rewrites the keyprovider entries from the form's full list for this key usage, not
			// just the changed provider.
			replacePropertiesProviderList(((SelectKeysFormular) form).getKeyProvider(keyUsage));
		}
	}

	/**
	 * Fuegt einen K Provider hinzu
	 * 
	 * @param kp
	 *            der hinzuzufuegende K Provider
	 */
	public void addKeyProviderToUse(KeyProvider kp) {
		log.trace("");
		// Config is rewritten only when addKeyProvider reports true; otherwise the stored entries
		// are left alone.
		if (form instanceof SelectKeysFormular && ((SelectKeysFormular) form).addKeyProvider(kp, keyUsage)) {
			replacePropertiesProviderList(((SelectKeysFormular) form).getKeyProvider(keyUsage));
		}
	}

	public void removeKeyProviderToUse(KeyProvider kp) {
		log.trace("");
		// A null provider is ignored before the form is touched.
		if (kp == null) {
			return;
		}
		if (form instanceof SelectKeysFormular) {
			log.trace("remove : {}", kp.getIFDName());
			((SelectKeysFormular) form).removeKeyProvider(kp, keyUsage);
			// Unlike addKeyProvider, the config is rewritten whatever the removal did.
			replacePropertiesProviderList(((SelectKeysFormular) form).getKeyProvider(keyUsage));
		}
	}

	public List<KeyProvider> getKeyProviderToUse() {
		if (form instanceof SelectKeysFormular) {
			return ((SelectKeysFormular) form).getKeyProvider(keyUsage);
		}
		// Empty list instead of null for other form types, so isStateComplete then returns false.
		return Collections.emptyList();
	}

	public String getFromConfigCardProvider() {
		log.trace("'{}'", stepProperties == null ? "" : stepProperties.toString());
		// stepProperties must be non-null here; the null check above only protects the log call.
		String cardKP = (String) stepProperties.get(KEYPROVIDER_KEY + "/_1/" + CARDKP_KEY + "/" + SERIALNUMBER_KEY);
		log.trace("{}/{}: {}/_1/{}/{} : {}", new Object[] {
			parent.getProcessName(),
			stepName.name(),
			KEYPROVIDER_KEY,
			CARDKP_KEY,
			SERIALNUMBER_KEY,
			cardKP,
		});
		// Missing or empty value gives "", not null.
		return cardKP != null && !cardKP.isEmpty() ? cardKP : "";
	}

	public String getFromConfigSWProvider() {
		log.trace("'{}'", stepProperties == null ? "" : stepProperties.toString());
		String swKP = (String) stepProperties.get(KEYPROVIDER_KEY + "/_0/" + SOFTWAREKP_KEY);
		log.trace("{}: {}/_0/{} : {}", stepName.name(), KEYPROVIDER_KEY, SOFTWAREKP_KEY, swKP);
		// Unlike the card and alias getters, a missing or empty path gives null.
		return swKP != null && !swKP.isEmpty() ? swKP : null;
	}

	public String getFromConfigSWAlias() {
		log.trace(stepProperties.toString());
		String swKPAlias = (String) stepProperties.get(KEYPROVIDER_KEY + "/_0/" + ALIAS_KEY);
		log.trace("{}/{}: {}/_0/{} : {}", new Object[] {
			getParent().getProcessName(),
			stepName.name(),
			KEYPROVIDER_KEY,
			ALIAS_KEY,
			swKPAlias,
		});
		// Missing or empty alias gives "".
		return swKPAlias != null && !swKPAlias.isEmpty() ? swKPAlias : "";
	}

	public boolean isUsePinCache() {
		log.trace(stepProperties.toString());
		String isUsePinCache = (String) stepProperties.get(KEYPROVIDER_KEY + "/_0/usePinCache");
		log.trace("{}/{} : {}/_0/usePinCache = {}", new Object[] {
			parent.getProcessName(),
			stepName.name(),
			KEYPROVIDER_KEY,
			isUsePinCache,
		});
		// Only a case-insensitive "true" counts; a missing key gives false.
		return "true".equalsIgnoreCase(isUsePinCache);
	}

	public void setUsePinCache(boolean usePinCache) {
		log.trace("set usePinCache = {}", usePinCache);
		// Writes the same key as storePropertiesProvider; the next store of a SoftwareKey
		// overwrites it with that key's own flag.
		stepProperties.setProperty(KEYPROVIDER_KEY + "/_0/usePinCache", Boolean.toString(usePinCache));
		log.trace(stepProperties.toString());
	}

	protected void replacePropertiesProviderList(List<KeyProvider> providers) {
		// Clears the keyprovider node first, then writes the current list.
		removeAllPropertiesProvider();
		storeAllPropertiesProvider(providers);
	}

	protected void storeAllPropertiesProvider(List<KeyProvider> providers) {
		log.trace("");
		// A null or empty list writes nothing.
		if (providers == null || providers.isEmpty()) {
			return;
		}
		for (KeyProvider provider : providers) {
			storePropertiesProvider(provider);
		}
	}

	/**
	 * Each key type writes to fixed paths, so a second SoftwareKey overwrites the first; providers
	 * that are neither SoftwareKey nor CardKey write nothing.
	 */
	protected void storePropertiesProvider(KeyProvider provider) {
		log.trace("");
		if (provider instanceof SoftwareKey) {
			stepProperties.put(
				KEYPROVIDER_KEY + "/_0/" + SOFTWAREKP_KEY,
				((SoftwareKey) provider).getProviderKeyFile().getAbsolutePath()
			);
			// A null alias is stored as "".
			stepProperties.put(
				KEYPROVIDER_KEY + "/_0/" + ALIAS_KEY,
				(provider.getSelectedAlias() != null ? provider.getSelectedAlias() : "")
			);
			stepProperties.put(
				KEYPROVIDER_KEY + "/_0/usePinCache",
				Boolean.toString(((SoftwareKey) provider).isUsePinCache())
			);
		}
		if (provider instanceof CardKey) {
			// Stores the serial number read back by getFromConfigCardProvider.
			stepProperties.put(
				KEYPROVIDER_KEY +
				"/_1/" +
				CARDKP_KEY +
				"/" +
				SERIALNUMBER_KEY,
				((CardKey) provider).getSerialnumberForselectedAlias()
			);
			stepProperties.put(
				KEYPROVIDER_KEY +
				"/_1/" +
				CARDKP_KEY +
				"/" +
				ALIAS_KEY,
				((CardKey) provider).getSelectedAlias()
			);
		}
	}

	protected void removeAllPropertiesProvider() {
		// Takes the subtree below "keyprovider" and clears it.
		XMLProperties fileProperties = stepProperties.extractPropertiesForNode(KEYPROVIDER_KEY);
		fileProperties.clear();
	}

	@Override
	public boolean isStateComplete() {
		// Stays false unless some provider passes its licence check below.
		boolean keyProviderOK = false;
		List<KeyProvider> keyProviderToUse = getKeyProviderToUse();
		if (keyProviderToUse == null) {
			return keyProviderOK;
		}

		if (keyProviderToUse.isEmpty()) {
			return keyProviderOK;
		}
		// Only the first provider's alias is checked here; later ones are checked per type in the
		// loop.
		if (keyProviderToUse.get(0).getSelectedAlias() == null) {
			return keyProviderOK;
		}
		ProductFunctions productFunctions = Document.getInstance().getProductFunctions();
		// Each provider whose licence is in use overwrites the flag, so the last such provider
		// decides. Example: a SoftwareKey with the software licence sets true, then a CardKey
		// without alias under an active base licence sets false, giving false. A provider whose
		// licence is not in use leaves the flag as it was.
		for (KeyProvider keyProvider : keyProviderToUse) {
			if (keyProvider instanceof SoftwareKey) {
				/*
				 * Software Keys benoetigen entweder die Software Lizenz, oder
				 * die Zertifikats Software Lizenz
				 */
				if (productFunctions.getLicence(getLicenceTypKey() + "/software").useInProcess() ||
					productFunctions.getLicence(getLicenceTypKey() + "/certificate/software").useInProcess()) {
					// For software keys the alias is not checked and the flag is only ever set to
					// true.
					keyProviderOK = true;
				}
			} else if (keyProvider instanceof SignServiceKey) {
				if (productFunctions.getLicence(getLicenceTypKey() + "/signservice").useInProcess()) {
					keyProviderOK = keyProvider.getSelectedAlias() != null;
				}
			} else if (keyProvider instanceof BNotKServiceKey) {
				if (productFunctions.getLicence(getLicenceTypKey() + "/BNotK").useInProcess()) {
					keyProviderOK = keyProvider.getSelectedAlias() != null;
				}
			} else {
				if (productFunctions.getLicence(getLicenceTypKey()).useInProcess()) {
					keyProviderOK = keyProvider.getSelectedAlias() != null;
				}
			}
		}
		return keyProviderOK;
	}

	public JComponent getLastSelectedJComponent() {
		return lastSelectedJComponent;
	}

	public void setLastSelectedJComponent(JComponent lastSelectedJC) {
		this.lastSelectedJComponent = lastSelectedJC;
	}
}
