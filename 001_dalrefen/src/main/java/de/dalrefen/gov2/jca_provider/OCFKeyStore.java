/*
 * Exposes the certificates and keys of connected smart cards as a KeyStore, with all instances
 * sharing static state: one card terminal manager, one alias-to-bag table and shared listener
 * lists. engineLoad registers the listeners carried by an OCFKeyStoreParameterInputStream and
 * starts the card terminal manager once. It then reads each connected card's certificates in its
 * own thread and subscribes a handler that adds or removes aliases as card services appear and
 * disappear. Lookups read the shared table, while engineGetKey verifies a PIN on the card and maps
 * card failures to Verify* exceptions. engineStore tears the card layer down, and reload runs
 * store then load while reporting each phase to a ReloadListener adapter.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.JPCSCUpdatePollable;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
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

public class OCFKeyStore extends KeyStoreSpi implements APDUErrorConstants, Reloader {

    /**
     * Logged in place of a listener when the load stream is absent or does not carry that
     * listener.
     */
    private static final String MSG_LISTENER_NOT_PRESENT_PROVIDED_REGISTERED = "not present/provided/registered";
    private static final Log log = LogFactory.getLog(OCFKeyStore.class);
    /**
     * Doubles as the loaded flag: engineLoad creates the manager only while this is null, and
     * engineStore sets it back to null so the next load starts the card layer again.
     */
    private static CardTerminalManager ctm = null;
    /**
     * Static, so every instance sees the same aliases. Hashtable is synchronized, which lets
     * several CertificateReader threads insert at once; putIfAbsent in addAliasOfGovCS keeps the
     * first bag for a duplicate alias.
     */
    private final static Hashtable<String, OCFCertificateBag> certificateBags = new Hashtable<String, OCFCertificateBag>();
    /**
     * The same instance is added to the manager in engineLoad and removed in engineStore, so the
     * removal matches the registration.
     */
    private static final GovCSHandler govCSHandler = new GovCSHandler();
    /**
     * Passed to CardTerminalManager.getInstance; it fans progress events out to the listeners
     * collected from load streams.
     */
    private static final ProgressSessionHandler progressSessionHandler = new ProgressSessionHandler();
    /**
     * Notified of added and removed aliases. engineLoad skips duplicates, and engineStore does not
     * clear this list, so listeners stay registered across reloads.
     */
    private static final Vector<OCFKeyStoreListener> callbacks = new Vector<OCFKeyStoreListener>();
    /**
     * Set only by the first engineLoad that finds it null; later loads never replace it and
     * engineStore does not reset it.
     */
    private static ReloadListener defaultReloadListener;

    public OCFKeyStore() {
        super();
        // Hands each new instance to JPCSCUpdatePollable as the current key store.
        JPCSCUpdatePollable.setCurrentKeyStore(this);
    }

    /**
     * Hashtable.get throws NullPointerException for a null key, which is why engineGetKey checks
     * the alias before calling this.
     */
    private OCFCertificateBag getCertificateBag(String _alias) {
        return certificateBags.get(_alias);
    }

    /**
     * @see KeyStore#getKey(java.lang.String, char[])
     */
    @Override
    public Key engineGetKey(String alias, char[] pin)
            throws UnrecoverableKeyException, NoSuchAlgorithmException {
        // Unknown aliases, certificate-only entries and a null alias all yield null rather than an
        // exception.
        if (alias == null) {
            return null;
        }
        OCFCertificateBag bag = getCertificateBag(alias);
        if ((bag == null) || (!bag.isKeyEntry())) {
            return null;
        }
        OCFPrivateKey privateKey = bag.getPrivateKey();
        // A null PIN skips card verification and the key is returned as it stands.
        if (pin != null) {
            GovCS cs = privateKey.getCardService();
            try {
                // The PIN is checked on the card against the certificate info the key was built
                // from.
                int returnCode = cs.verifyPassword(privateKey.getOCFCertificatInfo(), pin);
                // NO_ERROR (0x9000) is the only return code accepted. The PIN is kept on the key only
                // then; every other code becomes an UnrecoverableKeyException with the verify
                // error text.
                if (returnCode == NO_ERROR) {
                    privateKey.setPIN(pin);
                } else {
                    throw new UnrecoverableKeyException(APDUCommands.getVerifyErrorMsg(returnCode));
                }
            } catch (InvalidCardChannelException ex) {
                // Each failure is reported as an UnrecoverableKeyException, either directly or
                // through a Verify* type. The throws clause means those types must subclass it or
                // be unchecked.
                throw new UnrecoverableKeyException("can't execute get key operation: card communication failed");
            } catch (RetryCounterExpiredException ex) {
                // Copying the original stack trace makes the wrapper point at the failing card
                // call instead of at this catch block.
                VerifyRetryCounterExpiredException e = new VerifyRetryCounterExpiredException(ex);
                e.setStackTrace(ex.getStackTrace());
                throw e;
            } catch (WrongPinException ex) {
                VerifyWrongPINException e = new VerifyWrongPINException(ex);
                e.setStackTrace(ex.getStackTrace());
                throw e;
            } catch (NotYetInitializedException ex) {
                VerifyNotYetInitializedException e = new VerifyNotYetInitializedException(ex);
                e.setStackTrace(ex.getStackTrace());
                throw e;
            } catch (PinInputCancelledException ex) {
                VerifyPINInputCancelledException e = new VerifyPINInputCancelledException(ex);
                e.setStackTrace(ex.getStackTrace());
                throw e;
            } catch (OperationCancelledException ex) {
                // A cancelled operation is reported like a cancelled PIN entry, rebuilt from the
                // password name, error code and message of the cause.
                VerifyPINInputCancelledException e = new VerifyPINInputCancelledException(ex.getPasswordName(), ex.getErrorCode(), ex.getMessage(), ex);
                e.setStackTrace(ex.getStackTrace());
                throw e;
            } catch (ResponseCodeException ex) {
                VerifyResponseCodeException e = new VerifyResponseCodeException(ex);
                e.setStackTrace(ex.getStackTrace());
                throw e;
            } catch (CardTerminalException ex) {
                // Terminal failures lose their cause and keep only this fixed message.
                throw new UnrecoverableKeyException("can't execute get key operation, terminal failed");
            }
        }
        return privateKey;
    }

    /**
     * @see KeyStore#size()
     */
    @Override
    public int engineSize() {
        // Counts every bag, both key and certificate entries, including the bag created for the
        // card object itself.
        return certificateBags.size();
    }

    /**
     * @see KeyStore#getCertificateAlias(java.security.cert.Certificate)
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Scans the bags in Hashtable order and returns the first alias whose certificate is
        // equal, so which alias wins is unspecified when one certificate sits under two aliases.
        if (cert == null) {
            return null;
        }
        String alias = null;
        Enumeration<OCFCertificateBag> e = certificateBags.elements();
        while (e.hasMoreElements()) {
            OCFCertificateBag bag = e.nextElement();
            if (cert.equals(bag.getCertificate())) {
                alias = bag.getAlias();
                break;
            }
        }
        return alias;
    }

    /**
     * @see KeyStore#setKeyEntry(java.lang.String, byte[], java.security.cert.Certificate[])
     */
    @Override
    public void engineSetKeyEntry(String alias,
            byte[] _pin,
            Certificate[] chain)
            throws KeyStoreException {
        // Adding pre-encoded keys is not supported
        return;
    }

    /**
     * @see KeyStore#isCertificateEntry(java.lang.String)
     */
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        OCFCertificateBag bag = getCertificateBag(alias);
        if (bag != null) {
            return (bag.isCertificateEntry());
        }
        return false;
    }

    /**
     * @see KeyStore#setCertificateEntry(java.lang.String, java.security.cert.Certificate)
     */
    @Override
    public void engineSetCertificateEntry(String alias, final Certificate cert) throws KeyStoreException {
        // Not supported
        throw new UnsupportedOperationException();
    }

    /**
     * A non-X.509 certificate gives an empty string, and the chain loops stop when the issuer is
     * empty.
     */
    private String getIssuer(final Certificate certificate) {
        return (certificate instanceof X509Certificate) ? ((X509Certificate) certificate).getIssuerX500Principal().toString() : "";
    }

    private String getSubject(final Certificate certificate) {
        return (certificate instanceof X509Certificate) ? ((X509Certificate) certificate).getSubjectX500Principal().toString() : "";
    }

    /**
     * @see KeyStore#getCertificateChain(java.lang.String)
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // Builds the chain leaf first. It repeatedly looks among the card's CA-marked entries for
        // one whose subject equals the current issuer, and may then append a ROOT-marked entry
        // that closes the chain.
        OCFCertificateBag bag = getCertificateBag(alias);
        if (bag == null) {
            return null;
        }
        List<Certificate> resultList = new ArrayList<Certificate>();
        // Certificate-only bags have no private key, so they have no chain here at all.
        if (bag.getPrivateKey() == null) {
            return null;
        }
        GovCS cs = bag.getPrivateKey().getCardService();
        // Only certificates on the same card service as the key are candidates for chain links.
        OCFCertificateInfo[] infos = cs.getAllCertificates();
        Certificate tmpCert = bag.getCertificate();
        String issuer = getIssuer(tmpCert);
        resultList.add(tmpCert);
        // A self-signed leaf ends the chain at once: issuer becomes null and neither loop runs.
        if (issuer.equals(getSubject(tmpCert))) {
            issuer = null;
        }
        for (int i = 0; ((issuer != null) && (!issuer.isEmpty()) && i < infos.length); i++) {
            OCFCertificateInfo info = infos[i];
            if (info.getAlias() == null) {
                continue;
            }
            if (info.getChainEntry() == OCFCertificateInfo.ChainEntry.CA) {
                tmpCert = engineGetCertificate(info.getAlias());
                if (tmpCert == null) {
                    continue;
                }
                if (issuer.equals(getSubject(tmpCert))) {
                    issuer = getIssuer(tmpCert);
                    resultList.add(tmpCert);
                    // Setting i to -1 restarts the scan at index 0 after each link, since the loop
                    // increment runs next. With infos [CA2, CA1] and a leaf issued by CA1, CA1
                    // matches at index 1, the issuer becomes CA2, and the restart finds CA2 at
                    // index 0.
                    i = -1;
                    // A self-signed CA terminates the chain, and setting issuer to null also skips
                    // the root search.
                    if (issuer.equals(getSubject(tmpCert))) {
                        issuer = null;
                        break;
                    }
                    continue;
                }
            }
        }
        // Runs only when the CA search ended with an issuer it could not resolve to a self-signed
        // certificate.
        for (int i = 0; issuer != null && (!issuer.isEmpty() && i < infos.length); i++) {
            OCFCertificateInfo info = infos[i];
            if (info.getAlias() == null) {
                continue;
            }
            if (info.getChainEntry() == OCFCertificateInfo.ChainEntry.ROOT) {
                tmpCert = engineGetCertificate(info.getAlias());
                if (tmpCert == null) {
                    continue;
                }
                // Compares against the root's own issuer; for a self-signed root that is also its
                // subject.
                if (issuer.equals(getIssuer(tmpCert))) {
                    log.debug("found root : " + info.getAlias());
                    issuer = getIssuer(tmpCert);
                    resultList.add(tmpCert);
                    break;
                }
            }
        }
        // The array holds at least the leaf certificate.
        return resultList.toArray(new Certificate[resultList.size()]);
    }

    /**
     * @see KeyStore#getCertificate(java.lang.String)
     */
    @Override
    public Certificate engineGetCertificate(String alias) {
        // Also used while building chains, to turn the aliases from the card's certificate infos
        // into certificates.
        OCFCertificateBag bag = getCertificateBag(alias);
        if (bag != null) {
            return (bag.getCertificate());
        }
        return null;
    }

    /**
     * @see KeyStore#load(java.io.InputStream, char[])
     */
    @Override
    @SuppressWarnings("unchecked")
    public void engineLoad(InputStream stream, char[] pin)
            throws NoSuchAlgorithmException, CertificateException {
        // The class lock serializes loads across all instances, because the state they change is
        // static.
        synchronized (OCFKeyStore.class) {
            // Any other stream type is rejected without being read; a null stream loads with
            // defaults.
            if ((stream != null) && (!(stream instanceof OCFKeyStoreParameterInputStream))) {
                throw new IllegalArgumentException("stream must be of type OCFKeyStoreParameterInputStream or null");
            }
            OCFKeyStoreParameterInputStream is = null;
            if (stream instanceof OCFKeyStoreParameterInputStream) {
                is = (OCFKeyStoreParameterInputStream) stream;
            }
            // Each listener is optional. Those present are registered on every load with a stream,
            // even when the manager already exists.
            CardListener cl = (is != null ? is.getCardListener() : null);
            log.debug("add cardListener : " + (cl != null ? cl : MSG_LISTENER_NOT_PRESENT_PROVIDED_REGISTERED));
            if (cl != null) {
                CardObjectRegistryImpl.getInstance().addCardListener(cl);
            }
            TerminalListener tl = (is != null ? is.getTerminalListener() : null);
            log.debug("add terminalListener : " + (tl != null ? tl : MSG_LISTENER_NOT_PRESENT_PROVIDED_REGISTERED));
            if (tl != null) {
                CardObjectRegistryImpl.getInstance().addTerminalListener(tl);
            }
            ProgressSessionListener sl = is != null ? is.getProgressSessionListener() : null;
            log.debug("add progressSessionListener : " + (sl != null ? sl : MSG_LISTENER_NOT_PRESENT_PROVIDED_REGISTERED));
            if (sl != null) {
                progressSessionHandler.addProgressSessionListener(sl);
            }
            // Gives the callback this instance so outside code can trigger reload.
            ReloaderCallback reloadCallback = is != null ? is.getReloaderCallback() : null;
            if (reloadCallback != null) {
                reloadCallback.setReloader(this);
            }
            ReloadListener reloadListener = is != null ? is.getDefaultReloadListener() : null;
            // The first load decides the default reload listener and falls back to
            // ExtReloadListener.DEFAULT when the stream has none.
            if (defaultReloadListener == null) {
                if (reloadListener == null) {
                    reloadListener = ExtReloadListener.DEFAULT;
                }
                defaultReloadListener = reloadListener;
            }
            // Properties, certificate loader and owner window only matter on the load that creates
            // the manager.
            Properties p = is != null ? is.getOCFProperties() : null;
            // Later loads skip card reading entirely until engineStore resets ctm.
            if (ctm == null) {
                log.debug("progressSessionHandler : " + progressSessionHandler);
                ctm = CardTerminalManager.getInstance(p, progressSessionHandler, is != null ? is.getCertLoader() : null);
                // When the manager is unavailable, no card is read and no GovCS listener is added.
                // ctm stays set, so later loads do not retry until a store.
                if (ctm.isAvailable()) {
                    Collection services = ctm.getConnectedCardServices();
                    int threadCounter = 0;
                    // Starts with zero permits and each reader releases one when it ends. For
                    // three cards, three threads start and acquire(3) returns after the third
                    // release; with no cards, acquire(0) returns at once.
                    Semaphore semaphore = new Semaphore(0);
                    // read the certificates of every connected card in its own thread
                    for (Iterator it = services.iterator(); it.hasNext();) {
                        CertificateReader reader = new CertificateReader();
                        reader.govcs = (GovCS) it.next();
                        reader.semaphore = semaphore;
                        reader.start();
                        threadCounter++;
                    }
                    try {
                        semaphore.acquire(threadCounter);
                    } catch (InterruptedException ex) {
                        // On interrupt the wait is abandoned and loading continues while readers
                        // may still be adding aliases.
                        log.debug("", ex);
                    }
                    Object o = null;
                    if (is != null) {
                        o = is.getOwnerWindow();
                    }
                    ctm.setParentWindow(o);
                    // Registered after the initial read, so cards that arrive from now on go
                    // through GovCSHandler.cardServiceAdded.
                    ctm.addGovCSListener(govCSHandler);
                }
            }
            // Added even when the manager already existed; the contains check keeps one listener
            // from being notified twice.
            OCFKeyStoreListener l = is != null ? is.getOCFKeyStoreListener() : null;
            if (l != null) {
                if (!callbacks.contains(l)) {
                    callbacks.add(l);
                }
            }
        }
    }

    /**
     * @see KeyStore#getCreationDate(java.lang.String
     * ).
     * Not implemented in this keystore provider.
     */
    @Override
    public java.util.Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("Method engineGetCreationDate() not yet implemented.");
    }

    /**
     * @see KeyStore#aliases()
     */
    @Override
    @SuppressWarnings("unchecked")
    public Enumeration engineAliases() {
        // Lists the aliases of the bags currently in the shared table.
        return certificateBags.keys();
    }

    /**
     * @see KeyStore#containsAlias(java.lang.String)
     */
    @Override
    public boolean engineContainsAlias(String alias) {
        return certificateBags.containsKey(alias);
    }

    /**
     * @see KeyStore#deleteEntry(java.lang.String
     * ). Only resets the PIN
     * if the alias refers to a key entry; does nothing otherwise.
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        // The entry is not removed: its alias stays listed and only a key entry's PIN is reset,
        // with every error discarded.
        OCFCertificateBag bag = getCertificateBag(alias);
        if ((bag == null) || (!bag.isKeyEntry())) {
            return;
        }
        try {
            bag.getPrivateKey().resetPIN();
        } catch (Throwable e) {
        }
        return;
    }

    /**
     * @see KeyStore#isKeyEntry(java.lang.String
     * )
     */
    @Override
    public boolean engineIsKeyEntry(String alias) {
        OCFCertificateBag bag = getCertificateBag(alias);
        if (bag != null) {
            return (bag.isKeyEntry());
        }
        return (false);
    }

    /**
     * @see KeyStore#setKeyEntry(java.lang.String, java.security.Key, char[], java.security.cert.Certificate[])
     */
    @Override
    public void engineSetKeyEntry(String alias,
            Key key,
            char[] pin,
            Certificate[] chain)
            throws KeyStoreException {
        // Adding keys is not supported
        return;
    }

    /**
     * Called both from CertificateReader threads during load and from GovCSHandler when a card
     * service appears. It builds the bags locally, post-initializes the card, publishes the bags
     * to the shared table and then notifies listeners.
     */
    private static void addAliasOfGovCS(final GovCS _govcs) {
        log.debug("reading certificates from " + _govcs.getDisplayName());
        OCFCertificateInfo[] cardCertificates = _govcs.getAllCertificates();
        Vector<OCFCertificateBag> bags = new Vector<OCFCertificateBag>();
        try {
            // set info for certificate on card (so that it will be found 
            // when signing with the certificate on the card)
            OCFCertificateInfo cardInfo = new OCFCertificateInfo(_govcs.getCardObject(), OCFCertificateInfo.Usage.UNK, OCFCertificateInfo.ChainEntry.UNKNOWN);
            // A CertificateException here drops only the card-object bag. Other exceptions leave
            // this method and reach the caller, such as the reader thread's catch.
            OCFCertificateBag cardBag = new OCFCertificateBag(_govcs, cardInfo);
            bags.add(cardBag);
        } catch (CertificateException e) {
        }
        // A failing certificate is skipped and the rest are still read.
        for (int i = 0; i < cardCertificates.length; i++) {
            try {
                OCFCertificateBag cb = new OCFCertificateBag(_govcs, cardCertificates[i]);
                bags.add(cb);
            } catch (CertificateException e) {
            } catch (Exception ex) {
                log.debug("", ex);
            }
        }
        log.debug("post initializing card - start");
        // Runs after all certificates are read but before any alias becomes visible in the shared
        // table.
        _govcs.postInitializeCard();
        log.debug("post initializing card - end");
        log.debug("certificates read from " + _govcs.getDisplayName() + "(" + _govcs.getCardObject().getType() + ") - done");
        for (Iterator<OCFCertificateBag> iter = bags.iterator(); iter.hasNext();) {
            OCFCertificateBag cb = iter.next();
            // putIfAbsent keeps a bag that is already present. The duplicate is dropped from the
            // local list so listeners hear only about aliases this call actually added.
            if (certificateBags.putIfAbsent(cb.getAlias(), cb) != null) {
                iter.remove();
            }
        }
        // Collections.list snapshots the listener vector, and a failing listener is logged without
        // stopping the others.
        Collections.list(bags.elements()).stream().forEach((cb) -> {
            Collections.list(callbacks.elements()).stream()
                    .filter(OCFKeyStoreListener.class::isInstance)
                    .forEach((Object item) -> {
                        try {
                            ((OCFKeyStoreListener) item).aliasAdded(cb.getAlias());
                        } catch (Exception ex1) {
                            log.debug("", ex1);
                        }
                    });
        });
    }

    /**
     * @see KeyStore#store(java.io.OutputStream, char[]
     * )
     */
    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException,
            NoSuchAlgorithmException,
            CertificateException {
        // A store before any load does nothing; the stream and password are never used and nothing
        // is written.
        if (ctm == null) {
            return;
        }
        log.debug("finalizing card terminal manager");
        // Resets the PIN of every key entry before the card layer shuts down.
        Enumeration e = engineAliases();
        while (e.hasMoreElements()) {
            try {
                engineDeleteEntry((String) e.nextElement());
            } catch (KeyStoreException e1) {
                continue;
            }
        }
        // Terminals leave the registries before the smart card services stop.
        cleanUpTerminals();
        if (ctm.isAvailable()) {
            ctm.stopSmartCardServices();
            ctm.removeGovCSListener(govCSHandler);
        }
        // The table is emptied without aliasRemoved callbacks, and the next engineLoad rebuilds
        // the manager and reads the cards again.
        ctm = null;
        certificateBags.clear();
    }

    /**
     * Each removal step has its own guard so that one failure skips neither the remaining steps
     * nor the remaining terminals. Collections.list snapshots the terminals before any is removed.
     */
    private static void cleanUpTerminals() {
        final CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        for (CardTerminal cardTerminal : Collections.list(registry.getCardTerminals())) {
            try {
                ((CardObjectRegistryImpl) CardObjectRegistryImpl.getInstance()).removeTerminal(cardTerminal);
            } catch (Throwable e) {
            }
            try {
                if (cardTerminal instanceof Pollable) {
                    registry.removePollable((Pollable) cardTerminal);
                }
            } catch (Throwable e) {
            }
            try {
                registry.remove(cardTerminal);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Keeps the alias table in step with card services reported by the card terminal manager.
     */
    private static final class GovCSHandler implements GovCSListener {

        @Override
        public void cardServiceAdded(GovCS cs) {
            addAliasOfGovCS(cs);
        }

        @Override
        public void cardServiceRemoved(GovCS cs) {
            removeAliasOfGovCS(cs);
        }

        /**
         * Listeners are told only when the alias was actually present.
         */
        private static void removeCertificate(OCFCertificateBag cb) {
            if (!certificateBags.containsKey(cb.getAlias())) {
                return;
            }
            certificateBags.remove(cb.getAlias());
            Collections.list(callbacks.elements()).stream().filter(OCFKeyStoreListener.class::isInstance).forEach((item) -> {
                try {
                    ((OCFKeyStoreListener) item).aliasRemoved(cb.getAlias());
                } catch (Exception ex) {
                    log.debug("", ex);
                }
            });

        }

        /**
         * Removes every bag whose terminal reference equals the terminal of the departing service,
         * and bags without a reference stay. It walks a snapshot of the keys, so a bag removed
         * concurrently just comes back as null.
         */
        private static void removeAliasOfGovCS(final GovCS govcs) {
            try {
                final CardTerminal terminal = govcs.getCardTerminal();
                Collections.list(certificateBags.keys()).forEach(alias -> {
                    OCFCertificateBag cb = certificateBags.get(alias);
                    if (cb == null) {
                        return;
                    }
                    Object cardTermcardTerminalReference = cb.getCardTerminalReference();
                    if (cardTermcardTerminalReference == null) {
                        return;
                    }
                    if (cardTermcardTerminalReference.equals(terminal)) {
                        removeCertificate(cb);
                    }
                });
            } catch (Exception ex) {
                // Failures are logged and not passed back to the manager.
                log.fatal("", ex);
            }
        }
    }

    /**
     * One instance is handed to the card terminal manager; it forwards each event to every
     * registered listener in the order they were added.
     */
    private static class ProgressSessionHandler implements ProgressSessionListener {

        /**
         * Duplicate listeners are refused by addProgressSessionListener.
         */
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

        /**
         * There is no guard here, so a listener that throws stops delivery of this event to the
         * listeners after it.
         */
        public void progressSessionWillStart(ProgressSession _session) {
            for (Iterator iter = progressSessionListeners.iterator(); iter.hasNext();) {
                ProgressSessionListener item = (ProgressSessionListener) iter.next();
                item.progressSessionWillStart(_session);
            }
        }

        public void progressSessionStarted(ProgressSession _session) {
            for (Iterator iter = progressSessionListeners.iterator(); iter.hasNext();) {
                ProgressSessionListener item = (ProgressSessionListener) iter.next();
                item.progressSessionStarted(_session);
            }
        }

        public void progressSessionUpdate(ProgressSession _session) {
            for (Iterator iter = progressSessionListeners.iterator(); iter.hasNext();) {
                ProgressSessionListener item = (ProgressSessionListener) iter.next();
                item.progressSessionUpdate(_session);
            }
        }

        public void progressSessionWillStop(ProgressSession _session) {
            for (Iterator iter = progressSessionListeners.iterator(); iter.hasNext();) {
                ProgressSessionListener item = (ProgressSessionListener) iter.next();
                item.progressSessionWillStop(_session);
            }
        }

        public void progressSessionStopped(ProgressSession _session) {
            for (Iterator iter = progressSessionListeners.iterator(); iter.hasNext();) {
                ProgressSessionListener item = (ProgressSessionListener) iter.next();
                item.progressSessionStopped(_session);
            }
        }
    }

    /**
     * The default listener stays null until the first engineLoad has run.
     */
    public void reload() {
        reload(defaultReloadListener);
    }

    @Override
    public void reload(final ReloadListener listener) {
        // Every exception is swallowed, so the caller learns the outcome only through the
        // listener.
        try {
            reload(new ReloadListenerAdapter(listener));
        } catch (Exception e) {
        }
    }

    /**
     * The order is reloadStarted, shutdown through engineStore, keyStoreCleanedUp, then engineLoad
     * with no stream, so no properties, certificate loader or owner window are passed. Listeners
     * from earlier loads remain registered. reloadFinished runs even on failure, but
     * keyStoreCleanedUp is skipped if the store throws.
     */
    private void reload(final ReloadListenerAdapter adapter) throws GeneralSecurityException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("MCard/OCF - reload begin");
        }
        try {
            adapter.reloadStarted();
            if (log.isDebugEnabled()) {
                log.debug("keystore store (OCF shutdown) - begin");
            }
            engineStore(null, null);
            if (log.isDebugEnabled()) {
                log.debug("keystore store (OCF shutdown) - end");
            }
            adapter.keyStoreCleanedUp();
            if (log.isDebugEnabled()) {
                log.debug("keystore load (OCF start) - begin");
            }
            engineLoad(null, null);
        } finally {
            log.info("keystore load (OCF start) - end");
            adapter.reloadFinished();
            log.info("MCard/OCF reload - end");
        }
    }

    /**
     * engineLoad sets both fields before start, and Thread.start makes those writes visible to
     * run.
     */
    private static final class CertificateReader extends Thread {

        private GovCS govcs = null;
        private Semaphore semaphore = null;

        @Override
        public void run() {
            try {
                // Any exception, including one from the terminal lookup, ends up in the catch
                // below.
                log.debug("started for " + govcs.getCardTerminal().getName());
                addAliasOfGovCS(govcs);
                log.debug("finished for " + govcs.getCardTerminal().getName());
            } catch (Throwable ex) {
                log.debug("", ex);
            } finally {
                // The release sits in finally so a failing addAliasOfGovCS or terminal lookup
                // still counts toward the permits engineLoad waits for.
                semaphore.release();
            }
        }
    }
}
