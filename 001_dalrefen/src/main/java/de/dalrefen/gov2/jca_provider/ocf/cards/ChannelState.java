package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * records certificate information and meta data about a specific smartcard
 * channel, e.g. count of signatures.
 *
 */
public class ChannelState {

    /** Logging. --------------------------------------------------------- */
    private static final Log LOG = LogFactory.getLog(ChannelState.class);

    /** Information and meta data about a specific smartcard channel. --- */
    private OCFCertificateInfo info = null;
    private Object extra = null;
    private Integer maximumCountOfSignatures = null;
    private Integer currentCountOfSignatures = null;

    // -----------------------------------------------------------------------
    /**
     * @return
     *  null: unlimited, else: limited maximum count
     */
    public final Integer getMaximumCountOfSignatures() {
        return maximumCountOfSignatures;
    }

    // -----------------------------------------------------------------------
    /**
     * @param i
     *  null: unlimited, else: limited maximum count
     */
    public final void setMaximumCountOfSignatures(Integer i) {

        //The signature counter is just needed if stapple signature is enabled
        if (!OCFProvider.Settings.getInstance().isStapleSignatureEnabled() 
                || OCFProvider.Settings.getInstance().isServerEnvironmentActive()) {
            // The call is ignored unless staple signatures are enabled outside a server
            // environment, so the maximum keeps its earlier value, null (unlimited) by default.
            return;
        }
        
        maximumCountOfSignatures = i;
    }

    // -----------------------------------------------------------------------
    /**
     * increase current count of signatures and immediately check.
     */
    public final void increaseAndCheckCountOfSignatures()
        throws MaxSignatureCountReachedException
    {
        if (maximumCountOfSignatures != null) {
            // Called for its side effect: it turns a null counter into 0, so the increment below
            // cannot fail on unboxing null.
            getCurrentCountOfSignatures();
            currentCountOfSignatures++;
            checkCountOfSignatures();
        }
    }

    // -----------------------------------------------------------------------
    /**
     * check if current count of signatures exceeds the maximum.  if exceeded,
     * PIN information is reset.
     */
    public final void checkCountOfSignatures()
        throws MaxSignatureCountReachedException
    {
        // A maximum equal to the unlimited constant never trips the limit; the null check keeps
        // the comparison below from unboxing null.
        if (    !GovCS.MAXIMUM_COUNT_OF_STAPLE_SIGNATURES_UNLIMITED
                                                .equals(maximumCountOfSignatures)
             && maximumCountOfSignatures != null
        ) {
            getCurrentCountOfSignatures();
            // The check is strictly greater, so with a maximum of 3 the counts 1 to 3 pass and the
            // fourth increment throws.
            if (currentCountOfSignatures > maximumCountOfSignatures) {

                // next signature exceeds maximum: reset and send signal.

                currentCountOfSignatures = 0;

                // The message goes onto the info before the reference is dropped, so whoever still
                // holds that info can show it.
                if (info != null) {
                    info.setAdditionalMessage(
                        "Die maximale Anzahl von Signaturen wurde erreicht."
                        + "<br/>Bitte PIN für weitere Signaturen erneut eingeben!");
                }

                // Clearing info and extra means the next signature needs the PIN again; the
                // counter restarts at 0.
                info  = null;
                extra = null;
                LOG.info("maximum count of signatures reached: "
                    + "for further signatures PIN must be entered again!");
                throw new MaxSignatureCountReachedException();
            }
        }
    }

    // -----------------------------------------------------------------------
    /**
     * @return
     *  null if no stapled signature is active;
     *  else (current) count of signatures.
     */
    public final Integer getCurrentCountOfSignatures() {
        if (maximumCountOfSignatures != null) {
            if (currentCountOfSignatures == null) {
                currentCountOfSignatures = 0;
            }
        }
        return currentCountOfSignatures;
    }

    // -----------------------------------------------------------------------
    /**
     * reset current count of signatures to null.
     */
    public final void resetCurrentSignCount()
    {
        // If a maximum is set, the next read starts the count again at 0.
        currentCountOfSignatures = null;
    }

    // -----------------------------------------------------------------------
    public OCFCertificateInfo getInfo() {
        return info;
    }

    // -----------------------------------------------------------------------
    public void setInfo(OCFCertificateInfo info) {
        this.info = info;
    }

    // -----------------------------------------------------------------------
    public Object getExtra() {
        return extra;
    }

    // -----------------------------------------------------------------------
    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
