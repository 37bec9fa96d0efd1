package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.JPCSCUpdatePollable;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSessionListener;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUErrorConstants;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCSListener;
import de.dalrefen.gov2.jca_provider.ocf.model.CardListener;
import de.dalrefen.gov2.jca_provider.ocf.model.TerminalListener;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.Pollable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All state is static, so every instance shares the same entries, terminal manager, listeners and
 * reload listener.
 */
public class OCFKeyStore extends KeyStoreSpi implements APDUErrorConstants,
		Reloader {

	private static final Log log = LogFactory.getLog(OCFKeyStore.class);

	/**
	 * Null means the card terminal manager is not running. engineLoad starts it and engineStore
	 * sets it back to null.
	 */
	private static CardTerminalManager ctm = null;

	/**
	 * Entries keyed by alias. Each card adds one entry for the card object itself and one per
	 * certificate it holds.
	 */
	private static final Hashtable<String, OCFCertificateBag> certificateBags = new Hashtable<String, OCFCertificateBag>();

	private static final GovCSHandler govCSHandler = new GovCSHandler();
	private static final ProgressSessionHandler progressSessionHandler = new ProgressSessionHandler();

	/**
	 * OCFKeyStoreListener instances. engineLoad adds each one at most once.
	 */
	private static final Vector callbacks = new Vector();
	
	/**
	 * Only the first engineLoad sets this. Later loads never replace it.
	 */
	private static ReloadListener defaultReloadListener;

	public OCFKeyStore() {
		// The instance constructed last is the one JPCSCUpdatePollable is told about.
		JPCSCUpdatePollable.setCurrentKeyStore(this);
	}

	private OCFCertificateBag getCertificateBag(String _alias) {
		return certificateBags.get(_alias);
	}

	/**
	 * Returns the key associated with the given alias. If a PIN is given, it
	 * is verified on the card first.
	 *
	 * @param alias
	 *            the alias name
	 * @param _pin
	 *            the PIN to verify, or null
	 *
	 * @return the requested key, or null if the given alias does not exist or
	 *         does not identify a <i>key entry</i>.
	 *
	 * @exception NoSuchAlgorithmException
	 *                if the algorithm for recovering the key cannot be found
	 * @exception UnrecoverableKeyException
	 *                if the key cannot be recovered (e.g., the given PIN
	 *                is wrong).
	 */
	public Key engineGetKey(final String alias, final char[] _pin)
			throws UnrecoverableKeyException, NoSuchAlgorithmException {

		if (alias == null) {
			return null;
		}

		OCFCertificateBag bag = getCertificateBag(alias);

		if (bag == null || !bag.isKeyEntry()) {
			return null;
		}

		OCFPrivateKey privateKey = bag.getPrivateKey();

		// With a null PIN the key is returned unverified, and any PIN already stored on it stays
		// as it is.
		if (_pin != null) {

			GovCS cs = privateKey.getCardService();

			try {
				int returnCode = cs.verifyPassword(privateKey.getOCFCertificatInfo(), _pin);
				// 0x9000: success status word
				if (returnCode != NO_ERROR) {
					// Any status word other than 0x9000 turns into an UnrecoverableKeyException
					// with the message from APDUCommands.
					throw new UnrecoverableKeyException(APDUCommands.getVerifyErrorMsg(returnCode));
				}
				// The PIN is stored on the key only after the card accepted it.
				privateKey.setPIN(_pin);
			} catch (final InvalidCardChannelException ex) {
				throw new UnrecoverableKeyException(
						"can't execute get key operation: card communication failed");
			} catch (final PinInputTooShortException ex) {
				// Too short, too long, timeout and cancelled operation are all reported as
				// cancelled PIN input. The copied stack trace keeps the point where the card-side
				// exception was thrown.
				final VerifyPINInputCancelledException e = new VerifyPINInputCancelledException(
						ex.getPasswordName(), ex.getErrorCode(), ex
								.getMessage(), ex);
				e.setStackTrace(ex.getStackTrace());
				throw e;
			} catch (final PinInputTooLongException ex) {
				final VerifyPINInputCancelledException e = new VerifyPINInputCancelledException(
						ex.getPasswordName(), ex.getErrorCode(), ex
								.getMessage(), ex);
				e.setStackTrace(ex.getStackTrace());
				throw e;
			} catch (final PinInputTimeoutException ex) {
				final VerifyPINInputCancelledException e = new VerifyPINInputCancelledException(
						ex.getPasswordName(), ex.getErrorCode(), ex
								.getMessage(), ex);
				e.setStackTrace(ex.getStackTrace());
				throw e;
			} catch (final RetryCounterExpiredException ex) {
				final VerifyRetryCounterExpiredException e = new VerifyRetryCounterExpiredException(
						ex);
				e.setStackTrace(ex.getStackTrace());
				throw e;
			} catch (final WrongPinException ex) {
				final VerifyWrongPINException e = new VerifyWrongPINException(
						ex);
				e.setStackTrace(ex.getStackTrace());
				throw e;
			} catch (final NotYetInitializedException ex) {
				final VerifyNotYetInitializedException e = new VerifyNotYetInitializedException(
						ex);
				e.setStackTrace(ex.getStackTrace());
				throw e;
			} catch (final PinInputCancelledException ex) {
				final VerifyPINInputCancelledException e = new VerifyPINInputCancelledException(
						ex);
				e.setStackTrace(ex.getStackTrace());
				throw e;
			} catch (final OperationCancelledException ex) {
				final VerifyPINInputCancelledException e = new VerifyPINInputCancelledException(
						ex.getPasswordName(), ex.getErrorCode(), ex
								.getMessage(), ex);
				e.setStackTrace(ex.getStackTrace());
				throw e;
			} catch (final ResponseCodeException ex) {
				final VerifyResponseCodeException e = new VerifyResponseCodeException(
						ex);
				e.setStackTrace(ex.getStackTrace());
				throw e;
			} catch (final CardTerminalException ex) {
				// Java rejects a catch that follows a catch of one of its superclasses, so this
				// must stay after any of the catches above that extend CardTerminalException.
				throw new UnrecoverableKeyException(
						"can't execute get key operation, terminal failed");
			}

		}

		return privateKey;
	}

	/**
	 * Returns the number of entries in this keystore.
	 *
	 * @return the number of entries in this keystore.
	 */

	public int engineSize() {
		return certificateBags.size();
	}

	/**
	 * Returns the (alias) name of the first keystore entry whose certificate
	 * matches the given certificate.
	 *
	 * <p>
	 * This method uses the <code>equals</code> method of
	 * <code>java.security.cert.Certificate</code> to check for matches.
	 *
	 * @param cert
	 *            the certificate to match with.
	 *
	 * @return the entry name (alias), or null if no entry in this keystore
	 *         matches the given certificate.
	 */

	public String engineGetCertificateAlias(Certificate cert) {

		if (cert == null) {
			return null;
		}

		// This is a linear scan in Hashtable order, which is unspecified. If two aliases hold an
		// equal certificate, which alias is returned is not fixed.
		Enumeration e = certificateBags.elements();
		while (e.hasMoreElements()) {
			OCFCertificateBag bag = (OCFCertificateBag) e.nextElement();
			if (cert.equals(bag.getCertificate())) {
				return bag.getAlias();
			}
		}

		return null;
	}

	/**
	 * Verifies if a given alias is associated with a certificate entry.
	 *
	 * @param alias
	 *            the alias name
	 *
	 * @return true if the alias identifies a certificate entry, false
	 *         otherwise.
	 *
	 */
	public boolean engineIsCertificateEntry(String alias) {

		OCFCertificateBag bag = getCertificateBag(alias);

		if (bag != null) {
			return bag.isCertificateEntry();
		}

		return false;
	}

	/**
	 * Not supported; does nothing.
	 *
	 * @param alias
	 *            the alias name
	 * @param cert
	 *            the certificate
	 */
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
	}

	/**
	 * A non-X.509 certificate gives "". That ends the chain search, because both search loops need
	 * a non-empty issuer.
	 */
	private String getIssuer(Certificate certificate) {
		return X509Certificate.class.isInstance(certificate) ? ((X509Certificate) certificate)
				.getIssuerDN().toString()
				: "";
	}

	private String getSubject(Certificate certificate) {
		return X509Certificate.class.isInstance(certificate) ? ((X509Certificate) certificate)
				.getSubjectDN().toString()
				: "";
	}

	/**
	 * Returns the certificate chain associated with the given alias, built
	 * from the CA and root certificates found on the same card.
	 *
	 * @param alias
	 *            the alias name
	 *
	 * @return the certificate chain (ordered with the user's certificate first,
	 *         and the root certificate authority last), or null if the given
	 *         alias does not exist or has no private key.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		OCFCertificateBag bag = getCertificateBag(alias);

		if (bag == null) {
			return null;
		}

		List<Certificate> resultList = new ArrayList<Certificate>();

		// Entries without a private key get null, not a one-element chain.
		if (bag.getPrivateKey() == null) {
			return null;
		}

		GovCS cs = bag.getPrivateKey().getCardService();

		// Only certificates listed by the same card service are chain candidates.
		OCFCertificateInfo[] infos = cs.getAllCertificates();

		Certificate tmpCert = bag.getCertificate();

		String issuer = getIssuer(tmpCert);

		resultList.add(tmpCert);

		// A self-signed certificate has issuer equal to subject, so its chain is just itself.
		if (issuer.equals(getSubject(tmpCert))) {
			issuer = null;
		}

		// Setting i = -1 restarts the scan at index 0 for the next issuer. With infos [CA2, CA1],
		// a certificate issued by CA1 and CA1 issued by CA2, the first pass adds CA1 at index 1
		// and the restart adds CA2 at index 0. The loop ends after a full pass with no match, or
		// at a self-signed CA.
		for (int i = 0; issuer != null && issuer.length() > 0 && i < infos.length; i++) {
			OCFCertificateInfo info = infos[i];
			if (info.getAlias() != null
					&& info.getChainEntry() == OCFCertificateInfo.ChainEntry.CA) {

				// Infos whose alias has no entry give null and are skipped.
				tmpCert = engineGetCertificate(info.getAlias());

				if (tmpCert != null) {
					if (issuer.equals(getSubject(tmpCert))) {
						issuer = getIssuer(tmpCert);
						resultList.add(tmpCert);
						i = -1;
						if (issuer.equals(getSubject(tmpCert))) {
							issuer = null;
							break;
						}
					}
				}
			}
		}

		// This runs only if the CA loop did not end at a self-signed CA. The root is matched on
		// its issuer, not its subject, and at most one root is appended.
		for (int i = 0; issuer != null && issuer.length() > 0 && i < infos.length; i++) {
			OCFCertificateInfo info = infos[i];
			if (info.getAlias() != null
					&& info.getChainEntry() == OCFCertificateInfo.ChainEntry.ROOT) {
				tmpCert = engineGetCertificate(info.getAlias());
				if (tmpCert != null) {
					if (issuer.equals(getIssuer(tmpCert))) {
						log.debug("found root : " + info.getAlias());
						issuer = getIssuer(tmpCert);
						resultList.add(tmpCert);
						break;
					}
				}
			}
		}

		// The first element is always the entry's own certificate.
		return resultList.toArray(new Certificate[resultList.size()]);
	}

	/**
	 * Returns the certificate associated with the given alias.
	 *
	 * @param alias
	 *            the alias name
	 *
	 * @return the certificate, or null if the given alias does not exist.
	 */

	public Certificate engineGetCertificate(String alias) {
		OCFCertificateBag bag = getCertificateBag(alias);

		if (bag != null) {
			return bag.getCertificate();
		}

		return null;
	}

	/**
	 * Starts the card terminal manager, if not running yet, and registers the
	 * listeners given by the parameter stream.
	 *
	 * @param stream
	 *            an <code>OCFKeyStoreParameterInputStream</code>, or null
	 * @param _pin
	 *            ignored
	 *
	 * @exception IllegalArgumentException
	 *                if the stream is not an
	 *                <code>OCFKeyStoreParameterInputStream</code>
	 */

	public void engineLoad(final InputStream stream, final char[] _pin)
			throws NoSuchAlgorithmException, CertificateException {

		// Held on the class because all state is static, so two loads can never interleave.
		synchronized (OCFKeyStore.class) {

			// A null stream is allowed and starts the manager with no listeners and null
			// properties.
			if (stream != null
					&& (!(stream instanceof OCFKeyStoreParameterInputStream))) {
				throw new IllegalArgumentException(
						"stream must be of type OCFKeyStoreParameterInputStream");
			}

			OCFKeyStoreParameterInputStream is = null;

			if (stream != null && stream instanceof OCFKeyStoreParameterInputStream) {
				is = (OCFKeyStoreParameterInputStream) stream;
			}

			CardListener cl = is != null ? is.getCardListener() : null;

			log.debug("add cardListener : " + cl);

			if (cl != null) {
				CardObjectRegistryImpl.getInstance().addCardListener(cl);
			}

			TerminalListener tl = is != null ? is.getTerminalListener() : null;
			log.debug("add terminalListener : " + tl);
			if (tl != null) {
				CardObjectRegistryImpl.getInstance().addTerminalListener(tl);
			}

			ProgressSessionListener sl = is != null ? is.getProgressSessionListener() : null;
			log.debug("add progressSessionListener : " + sl);
			if (sl != null) {
				// Duplicate progress listeners are ignored by the handler.
				progressSessionHandler.addProgressSessionListener(sl);
			}
			
			ReloaderCallback reloadCallback = is != null ? is.getReloaderCallback(): null;
			if (reloadCallback != null) {
				reloadCallback.setReloader(this);
			}
			
			ReloadListener reloadListener = is != null ? is.getDefaultReloadListener(): null;
			// A missing listener falls back to ExtReloadListener.DEFAULT, and only while none is
			// set yet.
			if (defaultReloadListener == null) {
				if(reloadListener == null) {
					reloadListener = ExtReloadListener.DEFAULT;
				}
				defaultReloadListener = reloadListener; 
			}

			// Properties, certificate loader and owner window take effect only when this call
			// starts the manager. If it is already running, they are not used.
			Properties p = is != null ? is.getOCFProperties() : null;

			if (ctm == null) {
				log.debug("progressSessionHandler : "
						+ progressSessionHandler);
				ctm = CardTerminalManager.getInstance(p,
						progressSessionHandler, 
						is != null ? is.getCertLoader() : null);

				if (ctm.isAvailable()) {
					// One CertificateReader thread is started per connected card, so cards are
					// read in parallel.
					Collection services = ctm.getConnectedCardServices();
					int threadCounter = 0;
					Semaphore semaphore = new Semaphore(0);
					// read the certificates of all connected cards in parallel
					for (final Iterator it = services.iterator(); it.hasNext();) {
						CertificateReader reader = new CertificateReader();
						reader.govcs = (GovCS)it.next();
						reader.semaphore = semaphore;
						reader.start();
						threadCounter++;
					}
					try {
						// Every reader releases exactly once in its finally block, so this returns
						// once all of them have finished, including failed ones. With no cards it
						// is acquire(0) and returns at once. If interrupted, loading goes on with
						// whatever was read so far.
						semaphore.acquire(threadCounter);
					} catch (InterruptedException ex) {
						log.debug("", ex);
					}
					Object ownerWindow = is != null ? is.getOwnerWindow()
							: null;
					ctm.setParentWindow(ownerWindow);
					// Registered after the initial read. Cards attached later reach
					// addAliasOfGovCS through this handler.
					ctm.addGovCSListener(govCSHandler);
				}
			} 

			OCFKeyStoreListener l = is != null ? is.getOCFKeyStoreListener()
					: null;
			if (l != null) {
				// This is added after the initial read, so a listener passed to the load that
				// starts the manager receives no aliasAdded for the cards read during that load.
				if (!callbacks.contains(l)) {
					callbacks.add(l);
				}
			}
		}
	}

	/**
	 * Not supported.
	 *
	 * @param alias
	 *            the alias name
	 *
	 * @exception UnsupportedOperationException
	 *                always
	 */
	public Date engineGetCreationDate(String alias) {
		throw new UnsupportedOperationException(
				"Method engineGetCreationDate() not yet implemented.");
	}

	/**
	 * Lists all the alias names of this keystore.
	 *
	 * @return enumeration of the alias names
	 */

	public Enumeration engineAliases() {
		return certificateBags.keys();
	}

	/**
	 * Checks if the given alias exists in this keystore.
	 *
	 * @param alias
	 *            the alias name
	 *
	 * @return true if the alias exists, false otherwise
	 */
	public boolean engineContainsAlias(String alias) {

		return certificateBags.containsKey(alias);
	}

	/**
	 * Resets the cached PIN of the key entry identified by the given alias.
	 * The entry itself stays in this keystore.
	 *
	 * @param alias
	 *            the alias name
	 */
	public void engineDeleteEntry(String alias) throws KeyStoreException {

		OCFCertificateBag bag = getCertificateBag(alias);

		// Missing aliases and certificate-only entries are ignored without error.
		if (bag == null || !bag.isKeyEntry()) {
			return;
		}

		try {
			// Every Throwable is swallowed, so engineStore's loop reaches each alias.
			bag.getPrivateKey().resetPIN();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Verifies if a given alias is associated with a keystore entry for storing
	 * a key entry.
	 *
	 * @param alias
	 *            the alias name
	 *
	 * @return true if the entry contains a key entry, false otherwise.
	 *
	 */
	public boolean engineIsKeyEntry(String alias) {
		OCFCertificateBag bag = getCertificateBag(alias);

		if (bag != null) {
			return bag.isKeyEntry();
		}

		return false;
	}

	/**
	 * Not supported; does nothing.
	 *
	 * @param alias
	 *            the alias name
	 * @param key
	 *            the key to be associated with the alias
	 * @param password
	 *            the password to protect the key
	 * @param chain
	 *            the certificate chain for the corresponding public key
	 */

	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {
	}

	/**
	 * Not supported; does nothing.
	 *
	 * @param alias
	 *            the alias name
	 * @param key
	 *            the key in protected format
	 * @param chain
	 *            the certificate chain
	 */

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException {
	}

	/**
	 * Shuts down the card terminal manager: resets the cached PINs, removes
	 * all card terminals and clears all entries. Nothing is written to the
	 * stream.
	 *
	 * @param stream
	 *            ignored
	 * @param password
	 *            ignored
	 */

	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		// Nothing to shut down if the keystore was never loaded.
		if (ctm == null) {
			return;
		}
		
		log.debug("finalizing card terminal manager");

		// PINs are reset while the entries still exist.
		final Enumeration e = engineAliases();
		while (e.hasMoreElements()) {
			try {
				engineDeleteEntry((String) e.nextElement());

			} catch (KeyStoreException e1) {
			}
		}

		// Terminals are removed even when the manager is unavailable.
		cleanUpTerminals();

		if (ctm.isAvailable()) {
			ctm.stopSmartCardServices();
			ctm.removeGovCSListener(govCSHandler);
		}

		// Clearing this lets the next engineLoad start a new manager.
		ctm = null;

		// clear() itself notifies no OCFKeyStoreListener.
		certificateBags.clear();
	}

	private static void cleanUpTerminals() {
		final CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
		
		// Collections.list copies the terminals first, so removing them from the registry does not
		// disturb the loop. Each step has its own try, so one failure skips neither the remaining
		// steps nor the other terminals.
		for (CardTerminal cardTerminal: Collections.list(registry.getCardTerminals())) {
			try {
				((CardObjectRegistryImpl) CardObjectRegistryImpl.getInstance()).removeTerminal(cardTerminal);
			} catch(Throwable e) {
				
			}

			try {
				if (cardTerminal instanceof Pollable) {
					registry.removePollable((Pollable)cardTerminal);
				}
			} catch(Throwable e) {
				
			}

		
			try {
				registry.remove(cardTerminal);
			} catch(Throwable e) {
				
			}
		}
	}
	
	private static final class GovCSHandler implements GovCSListener {
		public void cardServiceAdded(GovCS _cs) {
			addAliasOfGovCS(_cs);
		}

		public void cardServiceRemoved(GovCS _cs) {
			removeAliasOfGovCS(_cs);
		}
	}

	/**
	 * Forwards each event to the registered listeners in order. A listener that throws stops
	 * delivery to the ones after it and propagates to the caller.
	 */
	private static class ProgressSessionHandler implements
			ProgressSessionListener {

		private final Vector progressSessionListeners = new Vector();

		public void addProgressSessionListener(ProgressSessionListener _l) {
			if (progressSessionListeners.contains(_l)) {
				return;
			}

			progressSessionListeners.add(_l);
		}

		public void removeProgressSessionListener(ProgressSessionListener _l) {
			if (!progressSessionListeners.contains(_l)) {
				return;
			}

			progressSessionListeners.remove(_l);
		}

		public void progressSessionWillStart(ProgressSession _session) {
			for (final Iterator iter = progressSessionListeners.iterator(); iter
					.hasNext();) {
				ProgressSessionListener item = (ProgressSessionListener) iter
						.next();
				item.progressSessionWillStart(_session);
			}
		}

		public void progressSessionStarted(ProgressSession _session) {
			for (final Iterator iter = progressSessionListeners.iterator(); iter
					.hasNext();) {
				ProgressSessionListener item = (ProgressSessionListener) iter
						.next();
				item.progressSessionStarted(_session);
			}
		}

		public void progressSessionUpdate(ProgressSession _session) {
			for (final Iterator iter = progressSessionListeners.iterator(); iter
					.hasNext();) {
				ProgressSessionListener item = (ProgressSessionListener) iter
						.next();
				item.progressSessionUpdate(_session);
			}
		}

		public void progressSessionWillStop(ProgressSession _session) {
			for (final Iterator iter = progressSessionListeners.iterator(); iter
					.hasNext();) {
				ProgressSessionListener item = (ProgressSessionListener) iter
						.next();
				item.progressSessionWillStop(_session);
			}
		}

		public void progressSessionStopped(ProgressSession _session) {
			for (final Iterator iter = progressSessionListeners.iterator(); iter
					.hasNext();) {
				ProgressSessionListener item = (ProgressSessionListener) iter
						.next();
				item.progressSessionStopped(_session);
			}
		}
	}
	
	public void reload() {
		reload(defaultReloadListener);
	}
	
	/**
	 * Every exception from the reload is swallowed, so the caller never sees a failure.
	 */
	public void reload(ReloadListener listener) {
		try {
			reload(new ReloadListenerAdapter(listener));
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Order: start notice, shutdown, cleanup notice, then a restart with a null stream, which uses
	 * default settings and no listeners. reloadFinished is called even if a step fails.
	 */
	private void reload(ReloadListenerAdapter adapter) throws GeneralSecurityException, IOException
	{
		log.debug("MCard/OCF - reload begin");

			try {
				adapter.reloadStarted();

				log.debug("keystore store (OCF shutdown) - begin");
				engineStore(null, null);
				log.debug("keystore store (OCF shutdown) - end");

				adapter.keyStoreCleanedUp();

				log.debug("keystore load (OCF start) - begin");
				engineLoad(null, null);

			} finally {
				log.info("keystore load (OCF start) - end");

				adapter.reloadFinished();
				log.info("MCard/OCF reload - end");
			}
	}
	
	/**
	 * Reads one card's certificates and always releases the shared semaphore once.
	 */
	private static final class CertificateReader extends Thread {
		
		private GovCS govcs = null;

		private Semaphore semaphore = null;
		
		@Override
		public void run() {
			try {
				log.debug("started for "
						+ govcs.getCardTerminal().getName());
				addAliasOfGovCS(govcs);
				log.debug("finished for "
							+ govcs.getCardTerminal().getName());
			} catch (Throwable ex) {
				log.debug("", ex);
			} finally {
				semaphore.release();
			}
		}
	}

	private static void addAliasOfGovCS(final GovCS _govcs) {
		log.debug("reading certificates from "
				+ _govcs.getDisplayName());

		// Certificates are read before postInitializeCard.
		OCFCertificateInfo[] cardCertificates = _govcs.getAllCertificates();
		
		Vector bags = new Vector();

		try {
			// Extra entry for the card object itself. It is skipped if it cannot be built.
			OCFCertificateInfo cardInfo = new OCFCertificateInfo(_govcs
					.getCardObject(), OCFCertificateInfo.Usage.UNK,
					OCFCertificateInfo.ChainEntry.UNKNOWN);
			OCFCertificateBag cardBag = new OCFCertificateBag(_govcs, cardInfo);
			bags.add(cardBag);
		} catch (CertificateException ignore) {
		}

		for (int i = 0; i < cardCertificates.length; i++) {
			try {
				final OCFCertificateBag cb = new OCFCertificateBag(_govcs,
						cardCertificates[i]);
				bags.add(cb);
			} catch (CertificateException ignore) {
			} catch (Throwable ex) {
				log.debug("", ex);
			}
		}

		log.debug("post initializing card - start");
		// Runs after all certificates are read and before any entry is published.
		_govcs.postInitializeCard();
		log.debug("post initializing card - end");

		log.debug("certificates read from "
				+ _govcs.getDisplayName() + "("
				+ _govcs.getCardObject().getType() + ") - done");
		
		// skip bags whose alias is already registered
		for (Iterator iter = bags.iterator();iter.hasNext();)
		{
			OCFCertificateBag cb = (OCFCertificateBag)iter.next(); 
			if (certificateBags.putIfAbsent(cb.getAlias(), cb) != null)
			{
				// The first entry registered for an alias wins. Dropping the duplicate here keeps
				// the loop below from announcing it.
				iter.remove();
			}	
		}

		// Listeners are notified only after every new entry of this card is in the table, so a
		// listener can look up any of them.
		for (Enumeration iter = bags.elements();iter.hasMoreElements();)
		{
			OCFCertificateBag cb = (OCFCertificateBag)iter.nextElement(); 
			
			for (Enumeration e = callbacks.elements(); e.hasMoreElements();) {
				OCFKeyStoreListener l = (OCFKeyStoreListener) e
						.nextElement();
				try {
					// Listener exceptions are logged and ignored, so every listener is called.
					l.aliasAdded(cb.getAlias());
				} catch (Throwable ex) {
					log.debug("", ex);
				}
			}
		}
	}

	private static void removeAliasOfGovCS(final GovCS _govcs) {
		try {
			CardTerminal terminal = _govcs.getCardTerminal();
			
			// Hashtable key enumerations are not fail-fast, so removing entries during this loop
			// throws no ConcurrentModificationException. An alias removed in the meantime gives a
			// null entry and is skipped.
			final Enumeration e = certificateBags.keys();

			while (e.hasMoreElements()) {
				String alias = (String) e.nextElement();
				OCFCertificateBag cb = certificateBags.get(alias);
				
				if (cb == null) {
					continue;
				}
				
				Object cardTerminalReference = cb.getCardTerminalReference();
				if (cardTerminalReference != null) {
					// Removes every entry from the card's terminal. Entries with no terminal
					// reference stay.
					if (cardTerminalReference.equals(terminal)) {
						removeCertificate(cb);
					}
				}
			}
		} catch (Throwable ex) {
			log.fatal("", ex);
		}
	}
	
	private static void removeCertificate(OCFCertificateBag cb) {
		
		// Listeners are notified only if the alias was present.
		if (!certificateBags.containsKey(cb.getAlias())) {
			return;
		}

		certificateBags.remove(cb.getAlias());

		for (final Enumeration e = callbacks.elements(); e
				.hasMoreElements();) {
			OCFKeyStoreListener item = (OCFKeyStoreListener) e
					.nextElement();

			try {
				item.aliasRemoved(cb.getAlias());
			} catch (Throwable ex) {
				log.debug("", ex);
			}
		}
	}

}
