/*
 * Holds the settings for loading the card-backed key store in one mutable object: several
 * listeners, an owner window, OCF properties, a reload callback and a certificate loader. Each
 * setter stores the reference it is given, and the matching getter returns that same reference,
 * with no checks, no copies and no required call order. Every field starts out null, so code that
 * reads these values has to allow for settings that were never made. Reading bytes is not
 * supported, so the object carries configuration rather than data.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.CertificateLoader;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSessionListener;
import de.dalrefen.gov2.jca_provider.ocf.model.CardListener;
import de.dalrefen.gov2.jca_provider.ocf.model.TerminalListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OCFKeyStoreParameterInputStream extends InputStream {

    private ReloadListener defaultReloadListener = null;
    private OCFKeyStoreListener ocfKeyStoreListener = null;
    private ProgressSessionListener progressSessionListener = null;
    /**
     * Typed as Object, so any value is accepted here and whatever uses it must check the type
     * itself.
     */
    private Object ownerWindow;
    private Properties ocfProperties = null;
    private ReloaderCallback reloader = null;
    private CertificateLoader certLoader;
    private CardListener cardListener = null;
    private TerminalListener terminalListener = null;
    
    public ReloaderCallback getReloaderCallback() {
	return reloader;
    }

    public void setReloaderCallback(ReloaderCallback _reloader) {
	reloader = _reloader;
    }
    
    /**
     * Every read fails with UnsupportedOperationException. Inherited bulk reads of nonzero length
     * fall back on this method and fail the same way, so the object can never be consumed as a
     * real stream.
     */
    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException(
                "Method read() not yet implemented.");
    }

    public void setOCFKeyStoreListener(OCFKeyStoreListener _l) {
        ocfKeyStoreListener = _l;
    }

    public OCFKeyStoreListener getOCFKeyStoreListener() {
        return ocfKeyStoreListener;
    }

    public void setProgressSessionListener(ProgressSessionListener _l) {
        progressSessionListener = _l;
    }

    public ProgressSessionListener getProgressSessionListener() {
        return progressSessionListener;
    }

    public void setOwnerWindow(Object _ownerWindow) {
        ownerWindow = _ownerWindow;
    }

    public Object getOwnerWindow() {
        return ownerWindow;
    }

    public void setOCFProperties(Properties _ocfProperties) {
        ocfProperties = _ocfProperties;
    }

    public Properties getOCFProperties() {
        return ocfProperties;
    }

	public CertificateLoader getCertLoader() {
		return certLoader;
	}

	public void setCertLoader(CertificateLoader _certLoader) {
		this.certLoader = _certLoader;
	}
    public CardListener getCardListener() {
		return cardListener;
	}

	public void setCardListener(CardListener cardListener) {
		this.cardListener = cardListener;
	}

	public TerminalListener getTerminalListener() {
		return terminalListener;
	}

	public void setTerminalListener(TerminalListener terminalListener) {
		this.terminalListener = terminalListener;
    }

  /**
     * @return the defaultReloadListener
     */
    public ReloadListener getDefaultReloadListener() {
        return defaultReloadListener;
    }

    /**
     * @param defaultReloadListener the defaultReloadListener to set
     */
    public void setDefaultReloadListener(ReloadListener defaultReloadListener) {
        this.defaultReloadListener = defaultReloadListener;
    }
}
