/*
 * Works out, while the card service is initialized, which of two variants of one card is inserted,
 * then reports that variant's capabilities. initialize allocates its own channel, sends three
 * APDUs, searches the returned record for the 9f22 tag and, through init, sets the display name,
 * staple flag, counter and card type that the getters later return. readIssuerFromATR separately
 * selects the master file and an application, then asks the parent for the issuer, turning a
 * parent result of "HBA" into this class's issuer constant. Hash algorithms and PIN lengths depend
 * only on the key ID in the certificate info.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.base.DefaultHBA;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StarCOS32DGNService extends DefaultHBA {

    private static final Log LOG = LogFactory.getLog(StarCOS32DGNService.class);
    
    /**
     * Returned both by getIssuerConstant and by readIssuerFromATR on an "HBA" match, so a matching
     * card reports the same value from both.
     */
    static final String DGN_ISSUER_CONSTANT = "DGN sprint/business";
    /**
     * Null until initialize finds a count above 1; it stays null for the sprint profile and when
     * detection stops early.
     */
    private Integer stapleSignCounter = null;  
    /**
     * Starts true, so if initialize returns before classifying, isStapleSign reports true while
     * the counter stays null.
     */
    private boolean stapleSign = true;
    private final String BUSINESS = "StarCOS 3.2 - DGN (business)";
    private final String SPRINT = "StarCOS 3.2 - DGN (sprint)";
    /**
     * Written only by init and read by the debug log in initialize; getDisplayName returns its own
     * fixed text.
     */
    private String displayName  = "StarCOS 3.2 - DGN (unknown)";
    /**
     * getCardTypeEnum reports this default when detection never reaches init.
     */
    private Card.CardTypeEnum cardType = Card.CardTypeEnum.DGN2BUSINESS;
    
    @Override
    protected final Card.CardTypeEnum getCardTypeEnum() {
        return this.cardType;
    }

    /**
     * Runs the parent initialization first, then classifies the card on a short-lived channel; the
     * finally block releases that channel whether the APDUs succeed, fail early or throw.
     */
    @Override
    protected void initialize(CardServiceScheduler _scheduler, SmartCard _smartcard, boolean _blocking) throws CardServiceException {
        super.initialize(_scheduler, _smartcard,_blocking);
        // A fresh object serves as the applicant that the scheduler ties the channel to.
        Object applicant = new Object();
        CardChannel channel = null;
        try {
            channel = _scheduler.allocateCardChannel(applicant, false);
            // Select DFLocationQES
            ResponseAPDU response = channel.sendCommandAPDU(new CommandAPDU(
                                                            HexUtil.parse("00a4040c06d27600006601"))); 
            // Any non-success status word stops detection and keeps the field defaults, not the
            // sprint profile.
            if (NO_ERROR != response.sw() ) {
                return;
            }
            // Select the mandatory EF
            response = channel.sendCommandAPDU(new CommandAPDU(
                                                HexUtil.parse("00a4020c020015")));
            if (NO_ERROR != response.sw() ) {
                return;
            }
            // read record#1
            response = channel.sendCommandAPDU(new CommandAPDU(
                                                HexUtil.parse("00b2010400")));
            if (NO_ERROR != response.sw() ) {
                return;
            }
            // An empty record also keeps the defaults, since there is nothing to search.
            if (response.data() == null || response.data().length == 0) {
                return;
            }
            byte[] data = response.data(); 
            LOG.debug("DINSIG-PWDD#1: " + HexUtil.dump(data));
            byte[] sigCounterTag = HexUtil.parse("9f22");
            int indexSigCounterTag = ByteUtil.indexOf(data, sigCounterTag);
            // Any non-negative index counts as found. A missing tag selects the sprint profile.
            if (indexSigCounterTag >= 0) {
                // Cutting at the tag's index puts the tag first, so the ASN1 parser reads tag,
                // length and value from the start.
                data = ByteUtil.subbytes(data, indexSigCounterTag);
                try {
                    data = new ASN1(data).getValue();
                    // Signum 1 reads the bytes as unsigned: FF gives 255, not -1; 00 0A gives 10.
                    // intValue keeps only the low 32 bits of longer values.
                    Integer sigCounterValue = new BigInteger(1, data).intValue();
                    LOG.debug("count of signatures detected: " + sigCounterValue);
                    // A value of 0 or 1 counts as no staple capacity; a value of 10 selects the
                    // business profile with counter 10.
                    if (sigCounterValue > 1) {
                        init(BUSINESS, true, sigCounterValue, Card.CardTypeEnum.DGN2BUSINESS);
                    } else {
                        initSprint();
                    }
                } catch (IOException e) {
                    // A malformed value after the tag falls back to sprint instead of keeping the
                    // defaults.
                    initSprint();
                }
            } else {
                initSprint();
            }
            LOG.debug("concrete card: " + this.displayName);
        } catch (CardTerminalException e) {
            LOG.debug("failed to detect staple sign possibilities");
        } finally {
            if (channel != null) {
                _scheduler.releaseCardChannel(channel);
            }
        }
    }

    /**
     * Sprint profile: staple signing off and a null counter.
     */
    private void initSprint() {
        init(SPRINT, false, null, Card.CardTypeEnum.DGN2SPRINT);
    }
    
    /**
     * Sets all four detection results together so name, staple flag, counter and card type always
     * describe the same variant.
     */
    private void init(String displayName2, boolean stapleSign2, 
                        Integer sigCounterValue, Card.CardTypeEnum dgn2business) {
        this.displayName = displayName2;
        this.stapleSign = stapleSign2;
        this.stapleSignCounter = sigCounterValue;
        this.cardType = dgn2business;
    }
    
    @Override
    protected final String getIssuerConstant() {
        return DGN_ISSUER_CONSTANT; 
    }
    
    @Override
    public final String getDisplayName() {
        return "StarCOS 3.2 - DGN (sprintCard/businessCard)";
    }
    @Override
    protected final boolean isIssuerReadRequired() {
        return true;
    }
    
    @Override
    public final boolean isMultiSign() {
        return false;
    }

    @Override
    public final boolean isStapleSign() {
        return this.stapleSign;
    }

    @Override
    public final Integer getStapleSignCounter() {
       return this.stapleSignCounter;
    }

    /**
     * Returns the issuer constant only when the application select succeeds and the parent read
     * yields "HBA"; an empty string means no match, and null means an exception was caught and
     * logged.
     */
    @Override
    protected final String readIssuerFromATR(final CardChannel _channel) {
        try {
            CommandAPDU cmd = null;
            ResponseAPDU res = null;
            int err = NO_ERROR;
            boolean tryGetData = false;

            // The master-file select only sets tryGetData; a failing status there does not stop
            // the application select below, and a null command skips it.
            cmd = createSelectMasterFile();
            if (cmd != null) {
                // use CardChannel to send Command APDUs and receive Response APDUs
                res = _channel.sendCommandAPDU(cmd);
                if (res == null) {
                    tryGetData = true;
                }
                err = res.sw();
                // check if MF is available
                if (err != NO_ERROR) {
                    tryGetData = true;
                }
            }
            // Select the application (mandatory)

            res = _channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 a4 04 0c 09 d2 76 00 00 25 4e 50 01 00")));
            if (res == null) {
                return ""; 
            }
            err = res.sw();
            if (err != NO_ERROR) {
                return ""; 
            }
            // The parent read uses the same channel, after the application select.
            final String hbaIssuer = super.readIssuerFromATR(_channel);
            if ("HBA".equals(hbaIssuer)) {
                return DGN_ISSUER_CONSTANT;
            }
        } catch (Throwable ex) {
            LOG.error("", ex);
            return null;
        }
        return "";  
    }
    
    /**
     * Key ID hex "83" gets an empty list; every other key ID gets the same six names in this
     * order.
     */
    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        
        List<String> c = new ArrayList<String>();
        String id = HexString.hexify(_info.getKeyID().id);
        if (!"83".equals(id)) {
            c.add("SHA1");
            c.add("RIPEMD160");
            c.add("SHA224");
            c.add("SHA384");
            c.add("SHA512");
            c.add("SHA256");
        } 
        return c;
    }
    
    /**
     * Usage PIN length is 6 to 8 for every key, whatever _info holds.
     */
    @Override
    public final int getMinPINLength(OCFCertificateInfo _info) {
        return 6;
    }
    
    @Override
    public final int getMaxPINLength(OCFCertificateInfo _info) {
        return 8;
    }

    /**
     * Minimum and maximum return the same value, so the initial PIN length is exactly 5 for key ID
     * "84" and exactly 4 otherwise.
     */
    @Override
    public final Integer getMinPINLengthInit(OCFCertificateInfo _info) {
        if ("84".equals(HexUtil.hexify(_info.getKeyID().id))) {
            return 5;
        }
        return 4;
    }

    @Override
    public final Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
        if ("84".equals(HexUtil.hexify(_info.getKeyID().id))) {
            return 5;
        }
        return 4;
    }
    
}
