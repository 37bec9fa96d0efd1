package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class GDCardHelper {

    private GDCardHelper() {
    }

    /**
     * Check and analyze the ResponseAPDU data for found algorithms and add
     * result to digest list (dest)
     *
     * @param res response of APDU command, data is checked for the found
     * algorithms by the mapAlgorithm
     * @param mapAlgorithm map of algorithm value in HEX (key) and corresponding
     * digest name (value)
     * @param listAlg list of digests, found algorithm from mapAlgorithm will be
     * added to this list, existing digests won't be added
     * @param listAlgSig list of digests algorithm for a signature, found
     * algorithm from mapAlgorithm with method paramter sig will be added to
     * this list, existing digests won't be added
     * @param listAlgDest list of digests, found algorithm from mapAlgorithm will
     * be added to this list, existing digests won't be added
     * @param sig true if mapAlgorithm is for signature, if sig is false
     * listAlgSig won't be modified
     */
    public static void analyzeAlg(ResponseAPDU res, Map<String, String> mapAlgorithm, List<String> listAlg, List<String> listAlgSig, List<String> listAlgDest, boolean sig) {
        // A null or empty map adds nothing and leaves every list untouched.
        if (mapAlgorithm == null || mapAlgorithm.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> e : mapAlgorithm.entrySet()) {
            // Map keys are hex strings parsed on each pass; any non-negative index counts as a
            // match, the position is not checked.
            if (ByteUtil.indexOf(res.data(), HexString.parseHexString(e.getKey())) >= 0) {
                final String value = e.getValue();
                // The contains checks keep each list free of duplicates, so names already present
                // from an earlier map or record are not added again.
                if (listAlg != null && !listAlg.contains(value)) {
                    listAlg.add(value);
                }
                if (listAlgDest != null && !listAlgDest.contains(value)) {
                    listAlgDest.add(value);
                }
                // The signature list is touched only when sig is true, even if a list is passed
                // in.
                if (listAlgSig != null && sig && !listAlgSig.contains(value)) {
                    listAlgSig.add(value);
                }
            }
        }
    }

    public static interface AsymmetricKeyIdentifier {

        /**
         * Method to check if the data is an asymmetric key tag or not. This
         * distinction is necessary because the GDCard record files contain
         * asymmetric or symmetric key information and a special tag for
         * algorithm information.
         *
         * @param data data of the record file
         * @return true if the data belongs to an asymmetric key tag, false
         * otherwise
         */
        public boolean isAsymmetricKey(byte[] data);
    }

    /**
     * Results accumulate over all calls on one instance; nothing clears the lists, so analysing
     * several records unites their findings.
     */
    public static class CheckAlgAnalyzer {

        private static final Log LOG = LogFactory.getLog(CheckAlgAnalyzer.class);
        private final GovCS govCS;
        private final String aid;
        private final Map<String, String> mapAlgSigPKCS1V15;
        private final Map<String, String> mapAlgSigPKCS1PSS;
        private final Map<String, String> mapAlgSigDINSIG;
        private final Map<String, String> mapAlgSigECDSA;
        private final Map<String, String> mapAlgAut;
        private final Map<String, String> mapAlgEnc;
        // list of found algorithms
        protected List<String> listAlgs = new ArrayList<String>();
        protected List<String> listAlgSig = new ArrayList<String>();
        protected List<String> listAlgSigPKCS1V15 = new ArrayList<String>();
        protected List<String> listAlgSigPKCS1PSS = new ArrayList<String>();
        protected List<String> listAlgSigDINSIG = new ArrayList<String>();
        protected List<String> listAlgSigECDSA = new ArrayList<String>();
        protected List<String> listAlgAut = new ArrayList<String>();
        protected List<String> listAlgEnc = new ArrayList<String>();
        private AsymmetricKeyIdentifier asymmetricKeyIdentifier;

        /**
         * Constructor without signature algorithm related to ECDSA, ECDSA
         * algorithm will be empty map
         *
         * @param govCS govCS to be analyzed
         * @param aid to be analyzed
         * @param mapAlgSigPKCS1V15 map pkcs1v15 signature algorithms
         * @param mapAlgSigPKCS1PSS map pkcs1v-PSS signature algorithms
         * @param mapAlgSigDINSIG map dinsig signature algorithms
         * @param mapAlgAut map authentification algorithm
         * @param mapAlgEnc map encryption algorithm
         * @param asymmetricKeyIdentifier indentificator for asymmetric data
         */
        public CheckAlgAnalyzer(GovCS govCS, String aid, Map<String, String> mapAlgSigPKCS1V15, Map<String, String> mapAlgSigPKCS1PSS,
                Map<String, String> mapAlgSigDINSIG, Map<String, String> mapAlgAut, Map<String, String> mapAlgEnc, AsymmetricKeyIdentifier asymmetricKeyIdentifier) {
            // An empty ECDSA map makes analyzeAlg return at once, so listAlgSigECDSA stays empty.
            this(govCS, aid, mapAlgSigPKCS1V15, mapAlgSigPKCS1PSS, mapAlgSigDINSIG, new HashMap<String, String>(), mapAlgAut, mapAlgEnc, asymmetricKeyIdentifier);
        }

        /**
         *
         * @param govCS govCS to be analyzed
         * @param aid to be analyzed
         * @param mapAlgSigPKCS1V15 map pkcs1v15 signature algorithms
         * @param mapAlgSigPKCS1PSS map pkcs1v-PSS signature algorithms
         * @param mapAlgSigDINSIG map dinsig signature algorithms
         * @param mapAlgSigECDSA map of signature algorithms related to ECDSA
         * @param mapAlgAut map authentification algorithm
         * @param mapAlgEnc map encryption algorithm
         * @param asymmetricKeyIdentifier indentificator for asymmetric data
         */
        public CheckAlgAnalyzer(GovCS govCS, String aid, Map<String, String> mapAlgSigPKCS1V15, Map<String, String> mapAlgSigPKCS1PSS,
                Map<String, String> mapAlgSigDINSIG, Map<String, String> mapAlgSigECDSA, Map<String, String> mapAlgAut, Map<String, String> mapAlgEnc, AsymmetricKeyIdentifier asymmetricKeyIdentifier) {
            this.govCS = govCS;
            // Spaces are removed so half the string length is the byte count sent before the AID
            // in the select command, e.g. "01 02 03" becomes "010203" and 3. A null aid throws
            // here.
            this.aid = aid.replaceAll(" ", "");
            this.mapAlgSigPKCS1V15 = mapAlgSigPKCS1V15;
            this.mapAlgSigPKCS1PSS = mapAlgSigPKCS1PSS;
            this.mapAlgSigDINSIG = mapAlgSigDINSIG;
            this.mapAlgSigECDSA = mapAlgSigECDSA;
            this.mapAlgAut = mapAlgAut;
            this.mapAlgEnc = mapAlgEnc;
            this.asymmetricKeyIdentifier = asymmetricKeyIdentifier;
        }

        /**
         * @param keyRecordNoMin first key record number to be read
         * @param keyRecordNoMax last key record number to be read
         * @return true if all key records could be analyzed, false otherwise
         */
        public boolean checkAlgSuppport(byte keyRecordNoMin, byte keyRecordNoMax) {
            // One channel serves the whole range; only the first record triggers the selects,
            // later records rely on the files already being selected.
            final CardChannelManager cardChannelManager = new CardChannelManager();
            boolean result = true;

            try {
                CardChannel channel = cardChannelManager.init(govCS);

                // The loop counter is an int, so a range ending at Byte.MAX_VALUE still
                // terminates; if min is above max, nothing is read and true is returned.
                for (int i = keyRecordNoMin; i <= keyRecordNoMax; i++) {
                    // The non-short-circuit &= still reads every remaining record after one fails.
                    result &= this.checkAlgSuppport(channel, (byte) i, true, i == keyRecordNoMin);
                }
            } catch (Exception e) {
                // A failure in channel setup or reading makes the whole result false.
                result = false;
            } finally {
                // Reset to the master file and release the channel only if one was obtained; a
                // failed select is ignored so destroy still runs.
                if (cardChannelManager.getCardChannel() != null) {
                    //set to root directory
                    try {
                        govCS.selectMasterFile(cardChannelManager.getCardChannel());
                    } catch (Exception e) {
                        // nothing special
                    }
                    cardChannelManager.destroy();
                }
            }
            return result;
        }

        /**
         * @param keyRecordNo key record number to be read
         * @return true if the key record could be analyzed, false otherwise
         */
        public boolean checkAlgSuppport(byte keyRecordNo) {
            final CardChannelManager cardChannelManager = new CardChannelManager();

            try {
                CardChannel channel = cardChannelManager.init(govCS);
                // The finally block runs after this return as well, so the channel is always reset
                // and released.
                return checkAlgSuppport(channel, keyRecordNo, true, true);
            } catch (Exception e) {
                // at least not successful
                return false;
            } finally {
                if (cardChannelManager.getCardChannel() != null) {
                    //set to root directory
                    try {
                        govCS.selectMasterFile(cardChannelManager.getCardChannel());
                    } catch (Exception e) {
                        // nothing special
                    }
                    cardChannelManager.destroy();
                }
            }
        }

        /**
         * Only logs at debug level; the lists are not changed.
         */
        public void dumpAlgorithms() {
            LOG.debug("PKCS#1 supported: " + !listAlgSigPKCS1V15.isEmpty());
            LOG.debug("digest algorithms PKCS#1, v1.5: " + listAlgSigPKCS1V15);
            LOG.debug("PKCS#1-PSS supported: " + !listAlgSigPKCS1PSS.isEmpty());
            LOG.debug("digest algorithms PKCS#1, PSS: " + listAlgSigPKCS1PSS);
            LOG.debug("DINSIG supported: " + !listAlgSigDINSIG.isEmpty());
            LOG.debug("digest algorithms DINSIG/ISO 9796-2rnd: " + listAlgSigDINSIG);
            LOG.debug("ECDSA supported: " + !listAlgSigECDSA.isEmpty());
            LOG.debug("digest algorithms ECDSA: " + listAlgSigECDSA);
            LOG.debug("digest algorithms signature: " + listAlgSig);
            LOG.debug("authentication supported: " + !listAlgAut.isEmpty());
            LOG.debug("digest algorithms authentication: " + listAlgAut);
        }

        /**
         * @param channel to be used for communication
         * @param keyRecordNo key record number to be read
         * @param sig true to analyze signature algorithms too
         * @param select true to select the application and the key record
         * file first
         * @return true if the key record could be analyzed, false otherwise
         */
        public boolean checkAlgSuppport(CardChannel channel, byte keyRecordNo, boolean sig, boolean select) {
            try {
                LOG.debug("analyze key record no #" + HexUtil.hexify(keyRecordNo) + " at #" + aid);
                CommandAPDU cmd = null;
                ResponseAPDU res = null;

                // Select the application by AID, then the key record file; either status other
                // than NO_ERROR stops with false before any record is read.
                if (select) {
                    final String cmdSelectHex = "00a4040c" + HexUtil.hexify(aid.length() / 2) + aid;
                    LOG.debug("select CMD: " + cmdSelectHex);
                    cmd = new CommandAPDU(HexString.parseHexString(cmdSelectHex));
                    res = channel.sendCommandAPDU(cmd);
                    if (res == null || res.sw() != APDUErrorConstants.NO_ERROR) {
                        return false;
                    }
                    cmd = new CommandAPDU(HexString.parseHexString("00a4020c020013"));
                    res = channel.sendCommandAPDU(cmd);
                    if (res == null || res.sw() != APDUErrorConstants.NO_ERROR) {
                        return false;
                    }
                }
                // read record with the number given in P1
                cmd = new CommandAPDU(HexString.parseHexString("00b2" + HexUtil.hexify(keyRecordNo) + "0400"));
                res = channel.sendCommandAPDU(cmd);
                // A status other than NO_ERROR, such as a missing record, ends this record with
                // false.
                if (res == null || res.sw() != APDUErrorConstants.NO_ERROR) {
                    LOG.debug("--record failed to read");
                    return false;
                }
                // empty record
                if (res.data() == null) {
                    return true;
                }

                // check asymmetric key, else skip.
                if (this.asymmetricKeyIdentifier.isAsymmetricKey(res.data())) {
                    LOG.debug("record data:\n" + HexUtil.dump(res.data()));

                    // Map order decides the order of names in listAlgs and listAlgSig, because a
                    // name is added only once; each per-scheme list still gets its own matches.
                    if (sig) {
                        GDCardHelper.analyzeAlg(res, this.mapAlgSigDINSIG, listAlgs, listAlgSig, listAlgSigDINSIG, sig);
                        GDCardHelper.analyzeAlg(res, this.mapAlgSigPKCS1V15, listAlgs, listAlgSig, listAlgSigPKCS1V15, sig);
                        GDCardHelper.analyzeAlg(res, this.mapAlgSigPKCS1PSS, listAlgs, listAlgSig, listAlgSigPKCS1PSS, sig);
                        GDCardHelper.analyzeAlg(res, this.mapAlgSigECDSA, listAlgs, listAlgSig, listAlgSigECDSA, sig);
                    }
                    // Authentication and encryption maps never feed the signature list, hence null
                    // and false.
                    GDCardHelper.analyzeAlg(res, this.mapAlgAut, listAlgs, null, listAlgAut, false);
                    GDCardHelper.analyzeAlg(res, this.mapAlgEnc, listAlgs, null, listAlgEnc, false);
                } else {
                    LOG.debug("skip record related to symmetric key or other informations");
                }
            } catch (Exception e) {
                // Names already added before the failure stay in the lists.
                return false;
            }
            return true;
        }

        /**
         * The getters return the live lists, so callers see later additions and their own changes
         * affect this analyzer.
         */
        public List<String> getListAlgs() {
            return listAlgs;
        }

        public List<String> getListAlgSig() {
            return listAlgSig;
        }

        public List<String> getListAlgSigPKCS1V15() {
            return listAlgSigPKCS1V15;
        }

        public List<String> getListAlgSigPKCS1PSS() {
            return listAlgSigPKCS1PSS;
        }

        public List<String> getListAlgSigDINSIG() {
            return listAlgSigDINSIG;
        }

        public List<String> getListAlgSigECDSA() {
            return listAlgSigECDSA;
        }

        public List<String> getListAlgAut() {
            return listAlgAut;
        }

        public List<String> getListAlgEnc() {
            return listAlgEnc;
        }
    }
}
