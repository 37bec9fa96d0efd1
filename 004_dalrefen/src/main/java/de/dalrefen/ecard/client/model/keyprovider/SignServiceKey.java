/*
 * Supplies signing keys held by a remote signing service as a key provider. When the provider is
 * selected, it checks that the authentication and signing services are configured and gets login
 * data. It then authenticates against Keycloak and fetches the remote private key resources,
 * turning each resource's certificate into an entry of certs. certs and privateKeyResources are
 * parallel lists, so index i of one matches index i of the other. An alias is a certificate serial
 * number as a string, and the selected alias picks both the X.509 certificate and the key
 * resource. The nested KeycloakHttpClient routes the Keycloak and remote-signature HTTP traffic
 * through one BoreumHttpClient.
 */
package de.dalrefen.ecard.client.model.keyprovider;

import de.dalrefen.ci.asn1.x509.Certificate;
import de.dalrefen.ecard.client.BoreumHttpClient;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.gui.dialog.ConnectServerWaitWindow;
import de.dalrefen.ecard.client.gui.dialog.ErrorDialog;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.buttons.IFDCurvedToggleIconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.drariren.csc.authentication.keycloak.client.KeycloakAuthClient;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.remote.sign.ClientRemoteSignature;
import de.drariren.csl.remote.sign.exception.RemoteSigningException;
import de.drariren.csl.remote.sign.util.AlgorithmUtil;
import de.drariren.csl.server.AuthService;
import de.drariren.csl.server.SignService;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.HttpRequest;
import de.drariren.csl.transport.HttpResponse;
import de.drariren.csl.transport.HttpResponseHandler;
import de.drariren.csl.transport.ResponseData;
import de.drariren.csl.transport.entity.InputStreamRequest;
import de.drariren.csl.transport.exception.ConnectionException;
import de.drariren.csl.uom.res.KeyFunction;
import de.drariren.csl.uom.res.PrivateKeyResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;
import org.keycloak.adapters.KeycloakDeployment;

public class SignServiceKey extends AbstractKeyProvider implements SignServiceInterface {

    /**
     * Serves two purposes: it is the tag handed to the IFD selection action, and it is the prefix
     * of getIFDName, which appends the key usage's string form.
     */
    private static final String KEYSTORE_ID = "signer_signservice";
    /**
     * Passed unchanged to ErrorDialog, while the message key below is first resolved through
     * Messages.getString.
     */
    private static final String ERROR_IMPORT = "error.import";
    private static final String DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE = "dialog.error.import.keystore.message";

    /**
     * Stays null until ifdSelected runs, so the alias-based methods need that call first. Entry i
     * was built from privateKeyResources entry i, and getPKSForAlias relies on that shared order.
     */
    private List<Certificate> certs = null;
    /**
     * Holds a serial number string; null lets getSelectedAlias fall back to the inherited default
     * alias.
     */
    private String selectedAlias = null;
    /**
     * Assigned by getCerts before the certificates are converted, so it can hold resources even
     * when certs ends up empty.
     */
    private List<PrivateKeyResource> privateKeyResources;

    private final EventListenerList listenerList = new EventListenerList();

    /**
     * Passes null as the first base argument and NET_SIGNER as the source, and registers the given
     * listener so ifdSelected can notify it later.
     */
    public SignServiceKey(AliasListener aliasListener, KeyProviderStep step, KeyUsage keyUsage) {
        super(null, step, KeyProviderSource.NET_SIGNER, keyUsage);
        this.addAliasListener(aliasListener);
    }

    @Override
    public void setFileToLoad(File file) {
        // The keys come only from the remote service, so loading a file is rejected in every case.
        throw new IllegalArgumentException("try to load file for signservice");
    }

    @Override
    public List<IFDCurvedToggleIconButton> getIFDCurvedToggleIconButton() {
        LOG.trace("");
        // When either service is missing, the returned list is empty, so this provider offers no
        // button at all.
        AuthService authService = SignerValidationProcessor.getInstance().getAuthService();
        SignService signService = SignerValidationProcessor.getInstance().getSignService();

        if (signService == null || authService == null) {
            LOG.trace("AuthService oder SignService ist null.");
            return Collections.emptyList();
        }

        final List<IFDCurvedToggleIconButton> result = new ArrayList<>();
        final String buttonKey = this.getButtonKeyForKeyProviders(this.keyProviderType);
        String buttonText = getButtonText(buttonKey, getIFDName());
        LOG.trace("{} : {}", buttonKey, buttonText);
        LOG.trace("{} : {}", this.keyProviderType, this.keyUsage);
        // Exactly one button is built; its entry carries this provider's type and key usage, and
        // its action comes from the document's action factory for this provider with KEYSTORE_ID
        // as the tag.
        KeyProviderEntry entry = new KeyProviderEntry(this.keyProviderType, this.keyUsage);
        IFDCurvedToggleIconButton button = new IFDCurvedToggleIconButton(buttonKey, buttonText, entry, getIFDName());
        button.setFocusable(true);
        button.setFocusPainted(true);
        button.addActionListener(Document.getInstance().getActionFactory().createIFDSelectionAction(this, KEYSTORE_ID));
        LOG.trace("SignService : add Button : {}", button.getText());
        result.add(button);
        return result;
    }

    @Override
    public String getDisplayName(String alias) {
        // Returns an empty string both when nothing was loaded and when the alias matches no
        // loaded serial number.
        if (certs.isEmpty()) {
            return "";
        }
        final Certificate cert = getCertificateForAlias(alias);
        if (cert == null) {
            return "";
        }
        return JComponentUtils.displayCNandSerialnumber(cert);
    }

    @Override
    public X509Certificate getCertificate() {
        return getCertificate(selectedAlias);
    }

    @Override
    public String getSignatureAlgorithm() {
        // Reads the field directly, so an alias that was never set or defaulted through
        // getSelectedAlias is not filled in here.
        final PrivateKeyResource pks = getPKSForAlias(selectedAlias);
        // SIGN algorithms are preferred. Example: if the SIGN list is absent or empty but
        // AUTHENTICATE lists algorithms, the recommendation is made from the AUTHENTICATE list; if
        // both are empty, the result is null.
        List<String> supportedAlgorithms = pks.supportedAlgorithms().get(KeyFunction.SIGN);
        if (supportedAlgorithms == null || supportedAlgorithms.isEmpty()) {
            LOG.debug("no SIGN algorithms for key: {}, use AUTHENTICATE as fallback", pks.getName());
            supportedAlgorithms = pks.supportedAlgorithms().get(KeyFunction.AUTHENTICATE);
        }
        if (supportedAlgorithms == null || supportedAlgorithms.isEmpty()) {
            LOG.debug("no algorithms for key: {}", pks.getName());
            return null;
        }
        return AlgorithmUtil.getRecommendSignatureAlgorithm(supportedAlgorithms);
    }

    @Override
    public X509Certificate getCertificate(String alias) {
        // Returns null for a null or empty alias, for an alias with no matching certificate, and
        // when the JCA X.509 factory cannot parse the encoded bytes; each case is logged.
        LOG.info("");
        if (alias == null || alias.isEmpty()) {
            LOG.error("Für einen null-Alias ist kein Zertifikat möglich.");
            return null;
        }
        final Certificate cert = getCertificateForAlias(alias);
        if (cert == null) {
            LOG.error("Für Alias '{}' ist Zertifikat null.", alias);
            return null;
        }
        LOG.trace("seriennummer: {} ; cert CN : {}", alias, cert.getSubjectCommonName());
        try {
            // Converts the library's certificate type into a standard X509Certificate by
            // re-parsing its DER encoding.
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final ByteArrayInputStream bais = new ByteArrayInputStream(cert.getEncoded());
            return (X509Certificate) cf.generateCertificate(bais);
        } catch (CertificateException ex) {
            LOG.error("", ex);
            return null;
        }
    }

    private Certificate getCertificateForAlias(String alias) {
        // Scans linearly and compares the serial number string exactly. If two certificates share
        // a serial number, the first one in list order wins.
        List<Certificate> matches = certs.stream().filter((Certificate c)->c.getSerialNumber().getValueAsString().equals(alias)).collect(Collectors.toList());
        return matches.isEmpty() ? null : matches.get(0);
    }

    private PrivateKeyResource getPKSForAlias(String alias) {
        // The index into certs is reused on privateKeyResources because both lists share one
        // order. The alias must match a loaded certificate; otherwise indexOf yields -1 and
        // List.get throws IndexOutOfBoundsException.
        int index = certs.indexOf(getCertificateForAlias(alias));
        return privateKeyResources.get(index);
    }

    @Override
    public PrivateKeyResource getPrivateKeyResourceImpl() {
        // Like getCertificate() and getSignatureAlgorithm, this uses the field directly rather
        // than getSelectedAlias.
        return getPKSForAlias(selectedAlias);
    }

    public void addAliasListener(AliasListener l) {
        this.listenerList.add(AliasListener.class, l);
    }

    /**
     * Calls selectAlias on each registered AliasListener, passing the given provider, in the order
     * EventListenerList returns them.
     */
    public void fireSelectAlias(AbstractKeyProvider keyProvider) {
        LOG.trace("");
        for (AliasListener listener : this.listenerList.getListeners(AliasListener.class)) {
            LOG.trace("listener:keyprovider => {} : {}", listener.getClass().getSimpleName(), keyProvider.getIFDName());
            LOG.trace("selectAlias von {}", keyProvider.getIFDName());
            listener.selectAlias(keyProvider);
        }
    }

    @Override
    public String getIFDName() {
        return KEYSTORE_ID + this.keyUsage.toString();
    }

    @Override
    public void setSelectedAlias(String selectedAlias) {
        this.selectedAlias = selectedAlias;
    }

    @Override
    public String getSelectedAlias() {
        // The default alias is computed only once and stored, so later calls and the field-based
        // methods see the same value.
        if (selectedAlias == null) {
            selectedAlias = getDefaultAlias();
        }
        return selectedAlias;
    }

    // Aliase sind die Seriennummern der Zertifikate
    @Override
    public List<String> getAllAliases() {
        // The aliases keep the order of certs, and duplicate serial numbers appear more than once.
        final List<String> result = new ArrayList<>();
        if (certs.isEmpty()) {
            return result;
        }
        for (Certificate cert : certs) {
            result.add(cert.getSerialNumber().getValueAsString());
        }
        return result;
    }

    @Override
    public void ifdSelected(String ifdTag) throws SignerException {
        LOG.info("selected : {}", ifdTag);
        // Each selection replaces certs with a fresh fetch. A SignerException from getCerts
        // propagates to the caller.
        certs = getCerts();
        for (Certificate cert : certs) {
            LOG.trace(cert.getSubjectCommonName());
        }
        // An empty result, for example after cancelled login or any handled failure, returns
        // quietly: listeners are not notified and the provider is not added to the step.
        if (certs.isEmpty()) {
            LOG.error("Keine Zertifikate vom Signaturdienst erhalten.");
            return;
        }
        // Listeners are notified first, and the provider is registered with the step afterwards.
        this.fireSelectAlias(this);
        this.addKeyProviderToStep(this);
    }

    /**
     * Meldet sich beim Authentisierungsdienst an und holt die Zertifikate vom Signaturdienst.
     *
     * @return alle Zertifikate, die der Signaturdienst anbietet, oder eine leere Liste bei Abbruch oder Fehler
     */
    private List<Certificate> getCerts() throws SignerException {
        LOG.info("");
        final SignService signService = SignerValidationProcessor.getInstance().getSignService();
        // Missing configuration is reported as a SignerException, while later failures end in a
        // dialog and an empty list.
        if (signService == null) {
            LOG.warn("Einstellungen/Governikusdienste: Signaturdienst ist nicht konfiguriert.");
            throw new SignerException(ErrorCode.SIGN_SERVICE_NOT_CONFIGURED, null);
        }
        final AuthService authService = SignerValidationProcessor.getInstance().getAuthService();
        if (authService == null) {
            LOG.warn("Einstellungen/Governikusdienste: Authentisierungsdienst ist nicht konfiguriert.");
            throw new SignerException(ErrorCode.AUTH_SERVICE_NOT_CONFIGURED, null);
        }

        LOG.trace("AuthService & SignService sind konfiguriert.");
        boolean loginAttempt = false;
        // Login data is requested only when no username is stored. A false result from the prompt
        // means the user cancelled, and the method then returns before any wait window is shown.
        if (authService.getUsername() == null) {
            LOG.info("Anmeldedaten abfragen...");
            loginAttempt = authService.requestUsernamePassword();
        } else {
            loginAttempt = true;
            LOG.trace("AuthService hat Anmeldedaten.");
        }

        if (!loginAttempt) {
            LOG.warn("Keycloak: Nutzer hat die Anmeldung abgebrochen, daher kann Signaturdienst nicht angesprochen werden.");
            return Collections.emptyList();
        }

        // From here on, every exit path closes this window before returning or throwing.
        ConnectServerWaitWindow waitWindow = new ConnectServerWaitWindow(Document.getInstance().getFrame());
        waitWindow.showWindow();

        LOG.trace("Wartezeichen...");

        KeycloakDeployment keycloakDeployment;
        try {
            LOG.trace("KeycloakDeployment ...");
            keycloakDeployment = authService.getKeycloakDeployment();
            LOG.trace("KeycloakDeployment ok");
        } catch (Exception e) {
            closeWaitWindow(waitWindow);
            LOG.error("KeycloakDeployment failed : ", e);
            ErrorDialog.showDialog(null, ERROR_IMPORT, Messages.getString(DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE), "Fehler des Authentisierungsdienstes: " + e.getLocalizedMessage());
            // Clearing the username makes the next call prompt for credentials again, instead of
            // reusing data that just failed. Each later failure branch does the same.
            authService.setUsername(null);
            return Collections.emptyList();
        }

        LOG.trace("Evaluate AuthService URL : {}", keycloakDeployment.getAuthServerBaseUrl());
        // The result is only written to the trace log and does not change the flow.
        String eval = SignerValidationProcessor.getInstance().getProxyConfiguration().evalAutoConfigUrl(keycloakDeployment.getAuthServerBaseUrl());
        LOG.trace("Evaluate AuthService URL. Fehler: {}", eval);
        SignerValidationProcessor.getInstance().getProxyConfiguration();

        KeycloakHttpClient keycloakHttpClient;
        try {
            LOG.trace("KeycloakHttpClient ...");
            // The wrapped client is installed on the deployment, so Keycloak's token requests
            // travel through the same BoreumHttpClient that the remote signature client uses
            // below.
            keycloakHttpClient = new KeycloakHttpClient(SignerValidationProcessor.getInstance().getNewHttpClient());
            LOG.trace("KeycloakHttpClient ok");
        } catch (Exception e) {
            closeWaitWindow(waitWindow);
            LOG.error("KeycloakHttpClient failed : ", e);
            ErrorDialog.showDialog(null, ERROR_IMPORT, Messages.getString(DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE), "Fehler des Authentisierungsdienstes: " + e.getLocalizedMessage());
            authService.setUsername(null);
            return Collections.emptyList();
        }
        keycloakDeployment.setClient(keycloakHttpClient);
        LOG.trace("keycloakDeployment completed");

        KeycloakAuthClient keycloakAuthClient;
        try {
            LOG.trace("KeycloakAuthClient ...");
            keycloakAuthClient = new KeycloakAuthClient(keycloakDeployment, authService.getUsername(), authService.getPassword());
            LOG.trace("KeycloakAuthClient ok");
        } catch (Exception e) {
            closeWaitWindow(waitWindow);
            LOG.error("KeycloakAuthClient failed : {}", e.getLocalizedMessage());
            ErrorDialog.showDialog(null, ERROR_IMPORT, Messages.getString(DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE), "Fehler des Authentisierungsdienstes: " + e.getLocalizedMessage());
            authService.setUsername(null);
            return Collections.emptyList();
        }

        try {
            LOG.trace("Keycloak AccessToken ...");
            // The token is fetched here only to check the login. A null or empty token is just
            // logged as failed, and the flow goes on.
            String accessToken = keycloakAuthClient.getAccessToken();
            boolean accessTokenOK = accessToken != null && !accessToken.isEmpty();
            LOG.trace("AccessToken {}", accessTokenOK ? "ok." : "failed");
            LOG.info("Keycloak-Anmeldung ok");
        } catch (Exception e) {
            closeWaitWindow(waitWindow);
            LOG.error("Keycloak AccessToken failed : {}", e.getMessage());
            // A message containing "401" is treated as an unknown user or wrong credentials, and
            // the dialog names the user; any other error gets a generic dialog.
            if (e.getMessage() != null && e.getMessage().contains("401")) {
                LOG.error("401 / Unauthorized : Der Benutzer '{}' existiert nicht in Keycloak oder hat falsche Anmeldeinformationen eingegeben.", authService.getUsername());
                LOG.warn("Daher kann Signaturdienst nicht angesprochen werden: Zertifikatenliste ist leer.");
                ErrorDialog.showDialog(null, ERROR_IMPORT, Messages.getString(DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE), "Fehler des Authentisierungsdienstes: Der Benutzer '" + authService.getUsername() + "'  existiert nicht in Keycloak oder hat falsche Anmeldeinformationen eingegeben.");
            } else {
                ErrorDialog.showDialog(null, ERROR_IMPORT, Messages.getString(DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE), "Fehler des Authentisierungsdienstes: unerwarteter Fehler: " + e.getLocalizedMessage());
            }
            authService.setUsername(null);
            return Collections.emptyList();
        }

        ClientRemoteSignature clientRemoteSignature;
        try {
            LOG.trace("ClientRemoteSignature ...");
            // Receives the same HTTP client and authenticated Keycloak client, so its calls to the
            // signing service URL reuse the login from above.
            clientRemoteSignature = new ClientRemoteSignature(keycloakHttpClient, signService.getUrl(), keycloakAuthClient);
            LOG.trace("ClientRemoteSignature ok");
        } catch (Exception e) {
            closeWaitWindow(waitWindow);
            LOG.error("ClientRemoteSignature failed : ", e);
            ErrorDialog.showDialog(null, ERROR_IMPORT, Messages.getString(DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE), "Fehler des Signaturdienstes: " + e.getLocalizedMessage());
            authService.setUsername(null);
            return Collections.emptyList();
        }

        try {
            LOG.trace("PrivateKeyResources ...");
            privateKeyResources = clientRemoteSignature.getPrivateKeyResources();
            LOG.trace("PrivateKeyResources ok");
            LOG.trace("PrivateKeyResources is empty ? : {}", privateKeyResources.isEmpty());
        } catch (Exception e) {
            closeWaitWindow(waitWindow);
            LOG.error("PrivateKeyResources failed : ", e);
            // The failures are split into branches: "401" in the message means the user lacks
            // authorization at the signing service, a RemoteSigningException whose message has
            // SIGNSERVICE_NOT_REACHABLE gets a dialog showing the service URL, other
            // RemoteSigningExceptions show their own message, and anything else is labeled
            // unexpected.
            if (e.getMessage() != null && e.getMessage().contains("401")) {
                LOG.error("401 / Unauthorized : Fehler des Signaturdienstes.");
                LOG.trace("{} : {}",ErrorCode.SIGN_SERVICE_ERROR, ErrorCode.SIGN_SERVICE_ERROR.getDescription());
                ErrorDialog.showDialog(null, ERROR_IMPORT, Messages.getString(DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE), "Fehler des Signaturdienstes. \nDer Benutzer '" + authService.getUsername() + "' ist für Signaturdienst nicht authorisiert. \nWenden Sie sich an Anbieter der Signaturdienstes-Konfiguration.");
            } else if (e instanceof RemoteSigningException) {
                if (e.getMessage() != null && e.getMessage().contains("SIGNSERVICE_NOT_REACHABLE")) {
                    ErrorDialog.showDialog(null, ERROR_IMPORT, Messages.getString(DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE), "Fehler des Signaturdienstes. \nDer Signaturdienst " + signService.getUrl() + " ist nicht erreichbar. \nWenden Sie sich an Anbieter der Signaturdienstes-Konfiguration\nbzw. an Ihren Administrator");
                } else {
                    ErrorDialog.showDialog(null, ERROR_IMPORT, Messages.getString(DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE), "Fehler des Signaturdienstes: " + e.getLocalizedMessage());
                }
            } else {
                ErrorDialog.showDialog(null, ERROR_IMPORT, Messages.getString(DIALOG_ERROR_IMPORT_KEYSTORE_MESSAGE), "Fehler des Signaturdienstes: unerwarteter Fehler: " + e.getLocalizedMessage());
            }
            authService.setUsername(null);
            return Collections.emptyList();
        }

        final List<Certificate> result = new ArrayList<>();
        // Certificates are converted in resource order so that result index i still matches
        // privateKeyResources index i.
        for (PrivateKeyResource pkr : privateKeyResources) {
            LOG.trace("");
            try {
                result.add(Certificate.forX509((java.security.cert.Certificate) pkr.getCertificate().certificate()));
            } catch (Exception ex) {
                // Unlike the earlier steps, a conversion failure shows no dialog here. It empties
                // certs and throws SignerException with SIGN_SERVICE_ERROR, which ifdSelected
                // passes on.
                closeWaitWindow(waitWindow);
                LOG.error("Das Hinzufuegen des Zertifikats ist fehlgeschlagen: {}", ex.getLocalizedMessage());
                LOG.error("{} : {}", ErrorCode.SIGN_SERVICE_ERROR.name(), ErrorCode.SIGN_SERVICE_ERROR.getDescription());
                authService.setUsername(null);
                certs = Collections.emptyList();
                throw new SignerException(ErrorCode.SIGN_SERVICE_ERROR, ex);
            }
        }
        closeWaitWindow(waitWindow);
        LOG.info("result : {}", result.isEmpty() ? " leer." : result);
        return result;
    }

    /**
     * Accepts null so that every exit path can call it without a check.
     */
    private void closeWaitWindow(ConnectServerWaitWindow waitWindow) {
        if (waitWindow == null) {
            return;
        }
        waitWindow.closeWindow();
    }

    /**
     * Extends Apache's SystemDefaultHttpClient so a Keycloak deployment can use it, and implements
     * the transport HttpClient interface for ClientRemoteSignature. The calls that are actually
     * used are forwarded to the wrapped BoreumHttpClient.
     */
    @Slf4j
    public static class KeycloakHttpClient extends SystemDefaultHttpClient implements de.drariren.csl.transport.HttpClient {

        BoreumHttpClient bhc;

        public KeycloakHttpClient(BoreumHttpClient bhc) {
            this.bhc = bhc;
        }

        @Override
        public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
            // A null request fails here. Its IllegalArgumentException is raised before the try
            // block, so it is not wrapped.
            Args.notNull(request, "HTTP request");
            try {
                // Apache headers are copied one-for-one into the transport's HttpHeader array,
                // keeping their order; the HttpContext is ignored.
                Header[] hds = request.getAllHeaders();
                HttpHeader[] hhds = new HttpHeader[hds.length];
                for (int i = 0; i < hds.length; i++) {
                    hhds[i] = new HttpHeader(hds[i].getName(), hds[i].getValue());
                }
                if (request.getMethod().equalsIgnoreCase("GET")) {
                    log.trace("GET...");
                    return bhc.getIt(request.getURI(), hhds);
                }
                // Any method other than GET is cast to an entity-enclosing request, because POST
                // and PUT read their body from its entity.
                HttpEntity he = ((HttpEntityEnclosingRequestBase) request).getEntity();
                if (request.getMethod().equalsIgnoreCase("POST")) {
                    log.trace("POST...");
                    // The entity's content stream, content type and optional encoding are passed
                    // on, with a missing encoding becoming null. An entity without a content type
                    // fails while reading it, and that failure ends up as an IOException.
                    return bhc.postIt(request.getURI(),
                            new InputStreamRequest(he.getContent(),
                                    he.getContentType().getValue(),
                                    he.getContentEncoding() == null ? null : he.getContentEncoding().getValue()),
                            hhds);
                }
                if (request.getMethod().equalsIgnoreCase("PUT")) {
                    log.trace("PUT...");
                    return bhc.putIt(request.getURI(),
                            new InputStreamRequest(he.getContent(),
                                    he.getContentType().getValue(),
                                    he.getContentEncoding() == null ? null : he.getContentEncoding().getValue()),
                            hhds);
                }
                // Methods other than GET, POST and PUT end here. Like every exception in the try
                // block, this one is wrapped in an IOException, which is the only checked type
                // execute declares.
                throw new NotImplementedException("Nicht implementiert " + request.getMethod());

            } catch (Exception e) {
                LOG.error("", e);
                throw new IOException(e);
            }
        }

        /**
         * Forwards the header to the wrapped client as a default header, after logging its name
         * and value at info level.
         */
        public void addDefaultHeader(String name, String value) {
            LOG.info("header : {} = {}", name, value);
            bhc.addDefaultHeader(name, value);
        }

        public HttpResponse delete(URI uri, HttpHeader... headers) throws ConnectionException {
            return null;
        }

        public <T> T post(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException {
            return null;
        }

        @Override
        public HttpResponse post(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException {
            return null;
        }

        public <T> T put(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException {
            LOG.trace("uri : {} \nheders : {}", uri, headers);
            // The response is closed by try-with-resources once the handler returns, so the
            // handler must read everything it needs before returning.
            try (HttpResponse response = bhc.put(uri, entity, headers)) {
                return handler.handleResponse(response);
            }
        }

        public HttpResponse put(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException {
            LOG.trace("uri : {} \nheders : {}", uri, headers);
            // Returns the response still open, so the caller owns it and must close it.
            return bhc.put(uri, entity, headers);
        }

        public <T> T get(URI uri, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException {
            LOG.trace("uri : {} \nheders : {}", uri, headers);
            // Same closing rule as the handler-based put: the response is released right after
            // handleResponse returns.
            try (HttpResponse response = bhc.get(uri, headers)) {
                return handler.handleResponse(response);
            }
        }

        @Override
        public HttpResponse get(URI uri, HttpHeader... headers) throws ConnectionException {
            return null;
        }

        public ResponseData sendGETRequest(String url) throws IOException {
            return null;
        }

        public ResponseData sendPOSTRequest(String url) throws IOException {
            return null;
        }

        public ResponseData sendPOSTRequest(String url, byte[] request) throws IOException {
            return null;
        }

        public ResponseData sendGETRequest(String url, Map<String, String> header) throws IOException {
            return null;
        }

        public ResponseData sendPOSTRequest(String url, Map<String, String> header) throws IOException {
            return null;
        }

        @Override
        public ResponseData sendPOSTRequest(String url, Map<String, String> header, byte[] request) throws IOException {
            return null;
        }
    }
}
