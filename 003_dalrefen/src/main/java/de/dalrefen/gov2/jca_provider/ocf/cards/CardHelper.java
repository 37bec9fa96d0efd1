/*
 * Finds which algorithms the asymmetric keys on a card support by reading key records and matching
 * byte patterns in them. CheckAlgAnalyzer opens a channel through CardChannelManager, selects an
 * application by AID and then file 0013, and reads records by number. An AsymmetricKeyIdentifier
 * lets it skip records that are not asymmetric keys, and the rest go to analyzeAlg. analyzeAlg
 * looks up each hex key of an algorithm map in the record bytes and adds the mapped names to the
 * analyzer's lists, which accumulate over every call.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class CardHelper {

	private CardHelper() {
		// no instance needed
	}

	/**
	 * For every map key, parsed as hex, that occurs anywhere in the response data, the mapped name
	 * goes into listAlg, listAlgDest and, only when sig is true, listAlgSig. Null lists are
	 * skipped and names already present are not added twice. Example: key 0a0b mapped to X, with
	 * data 01 0a 0b, adds X once to each list.
	 */
	public static void analyzeAlg(ResponseAPDU res,
			Map<String, String> mapAlgorithm, List<String> listAlg,
			List<String> listAlgSig, List<String> listAlgDest, boolean sig) {
		if (mapAlgorithm == null || mapAlgorithm.isEmpty()) {
			return;
		}
		for (Map.Entry<String, String> e : mapAlgorithm.entrySet()) {
			if (ByteUtil.indexOf(res.data(),
					HexString.parseHexString(e.getKey())) >= 0) {
				String value = e.getValue();
				if (listAlg != null && !listAlg.contains(value)) {
					listAlg.add(value);
				}
				if (listAlgDest != null && !listAlgDest.contains(value)) {
					listAlgDest.add(value);
				}
				if (listAlgSig != null && sig && !listAlgSig.contains(value)) {
					listAlgSig.add(value);
				}
			}
		}
	}

	/**
	 * Records it rejects count as read successfully but add nothing to the lists.
	 */
	public interface AsymmetricKeyIdentifier {
		boolean isAsymmetricKey(byte[] data);
	}

	public static class CheckAlgAnalyzer {

		private static final Log LOG = LogFactory
				.getLog(CheckAlgAnalyzer.class);

		private final GovCS govCS;
		private final String aid;

		private final Map<String, String> mapAlgSigPKCS1V15;
		private final Map<String, String> mapAlgSigPKCS1PSS;
		private final Map<String, String> mapAlgSigDINSIG;
		private final Map<String, String> mapAlgAut;
		private final Map<String, String> mapAlgEnc;
		/**
		 * Shared by all calls on one analyzer: calls only add to them, and nothing in this class
		 * clears them.
		 */
		protected List<String> listAlgs = new ArrayList<String>();
		protected List<String> listAlgSig = new ArrayList<String>();
		protected List<String> listAlgSigPKCS1V15 = new ArrayList<String>();
		protected List<String> listAlgSigPKCS1PSS = new ArrayList<String>();
		protected List<String> listAlgSigDINSIG = new ArrayList<String>();
		protected List<String> listAlgAut = new ArrayList<String>();
		protected List<String> listAlgEnc = new ArrayList<String>();
		private AsymmetricKeyIdentifier asymmetricKeyIdentifier;

		public CheckAlgAnalyzer(GovCS govCS, String aid,
				Map<String, String> mapAlgSigPKCS1V15,
				Map<String, String> mapAlgSigPKCS1PSS,
				Map<String, String> mapAlgSigDINSIG,
				Map<String, String> mapAlgAut, Map<String, String> mapAlgEnc,
				AsymmetricKeyIdentifier asymmetricKeyIdentifier) {
			super();
			this.govCS = govCS;
			// Without spaces the AID can be appended to the SELECT hex string, and aid.length() /
			// 2 is its byte count; a null aid throws here.
			this.aid = aid.replaceAll(" ", "");
			this.mapAlgSigPKCS1V15 = mapAlgSigPKCS1V15;
			this.mapAlgSigPKCS1PSS = mapAlgSigPKCS1PSS;
			this.mapAlgSigDINSIG = mapAlgSigDINSIG;
			this.mapAlgAut = mapAlgAut;
			this.mapAlgEnc = mapAlgEnc;
			this.asymmetricKeyIdentifier = asymmetricKeyIdentifier;
		}

		/**
		 * @see #checkAlgSuppport(byte)
		 */
		public boolean checkAlgSuppport(byte keyRecordNoMin, byte keyRecordNoMax) {
			CardChannelManager cardChannelManager = new CardChannelManager();
			try {
				CardChannel channel = cardChannelManager.init(govCS);
				boolean result = true;
				// The int counter stops even when keyRecordNoMax is 127, where a byte counter
				// would wrap. &= keeps reading after a failure, so records 1..3 with record 2
				// unreadable give false yet still add the algorithms of records 1 and 3. A minimum
				// above the maximum returns true without reading.
				for (int i = keyRecordNoMin; i <= keyRecordNoMax; i++) {
					// Select nur beim ersten Record.
					result &= checkAlgSuppport(channel, (byte) i, true,
							i == keyRecordNoMin);
				}
				return result;
			} catch (Exception e) {
				return false;
			} finally {
				// Runs only if a channel was obtained: the master file is selected again before
				// destroy ends the transaction and releases a channel that the manager itself
				// allocated.
				if (cardChannelManager.getCardChannel() != null) {
					try {
						// zurueck zum Master File
						govCS.selectMasterFile(cardChannelManager
								.getCardChannel());
					} catch (Exception e) {
						// ignore
					}
					cardChannelManager.destroy();
				}
			}
		}

		/**
		 * @param keyRecordNo
		 *            Nummer des zu pruefenden Records.
		 */
		public boolean checkAlgSuppport(byte keyRecordNo) {
			CardChannelManager cardChannelManager = new CardChannelManager();
			try {
				CardChannel channel = cardChannelManager.init(govCS);
				return checkAlgSuppport(channel, keyRecordNo, true, true);
			} catch (Exception e) {
				return false;
			} finally {
				if (cardChannelManager.getCardChannel() != null) {
					try {
						// zurueck zum Master File
						govCS.selectMasterFile(cardChannelManager
								.getCardChannel());
					} catch (Exception e) {
						// ignore
					}
					cardChannelManager.destroy();
				}
			}
		}

		public void dumpAlgorithms() {
			LOG.debug("PKCS#1 supported: " + !listAlgSigPKCS1V15.isEmpty());
			LOG.debug("digest algorithms PKCS#1, v1.5: " + listAlgSigPKCS1V15);
			LOG.debug("PKCS#1-PSS supported: " + !listAlgSigPKCS1PSS.isEmpty());
			LOG.debug("digest algorithms PKCS#1, PSS: " + listAlgSigPKCS1PSS);
			LOG.debug("DINSIG supported: " + !listAlgSigDINSIG.isEmpty());
			LOG.debug("digest algorithms DINSIG/ISO 9796-2rnd: "
					+ listAlgSigDINSIG);
			LOG.debug("digest algorithms signature: " + listAlgSig);
			LOG.debug("authentication supported: " + !listAlgAut.isEmpty());
			LOG.debug("digest algorithms authentication: " + listAlgAut);
		}

		/**
		 * With select false, the record is read from whatever file is currently selected. A null
		 * response, a status other than 9000 or any exception gives false.
		 */
		public boolean checkAlgSuppport(CardChannel _channel, byte keyRecordNo,
				boolean sig, boolean select) {
			try {
				LOG.debug("analyze key record no #" + HexUtil.hexify(keyRecordNo) + " at #" + aid);
				CommandAPDU cmd = null;
				ResponseAPDU res = null;
				if (select) {
					// SELECT by name without response data; Lc is the AID's byte count, so a
					// 9-byte AID sends Lc 9 followed by the AID.
					String cmdSelectHex = "00a4040c"
							+ HexUtil.hexify(aid.length() / 2) + aid;
					LOG.debug("select CMD: " + cmdSelectHex);
					cmd = new CommandAPDU(
							HexString.parseHexString(cmdSelectHex));
					res = _channel.sendCommandAPDU(cmd);
					if (res == null || res.sw() != 0x9000) {
						return false;
					}
					cmd = new CommandAPDU(
							HexString.parseHexString("00a4020c020013"));
					res = _channel.sendCommandAPDU(cmd);
					if (res == null || res.sw() != 0x9000) {
						return false;
					}
				}

				// P2 04 makes P1 the absolute record number; Le 00 asks for up to 256 bytes, the
				// whole record in a short APDU.
				cmd = new CommandAPDU(HexString.parseHexString("00b2"
						+ HexUtil.hexify(keyRecordNo) + "0400"));
				res = _channel.sendCommandAPDU(cmd);
				if (res == null || res.sw() != 0x9000) {
					LOG.debug("--record failed to read");
					return false;
				} else if (res.data() == null) {
					// Daten konnte gelesen werden, aber nichts erhalten
					// -> Erfolg
					return true;
				} else if (!asymmetricKeyIdentifier.isAsymmetricKey(res.data())) {
					// kein asymmetrischer Schluessel: Record ueberspringen
					LOG.debug("skip record related to symmetric key or other informations");

					return true;
				}
				// asymmetric key, public key analysis.
				LOG.debug("record data:\n" + HexUtil.dump(res.data()));
				// This order decides where a name shared by several maps appears in listAlgs and
				// listAlgSig, since only its first insertion is kept.
				if (sig) {
					analyzeAlg(res, mapAlgSigDINSIG, listAlgs, listAlgSig,
							listAlgSigDINSIG, sig);
					analyzeAlg(res, mapAlgSigPKCS1V15, listAlgs, listAlgSig,
							listAlgSigPKCS1V15, sig);
					analyzeAlg(res, mapAlgSigPKCS1PSS, listAlgs, listAlgSig,
							listAlgSigPKCS1PSS, sig);
				}
				// These two never touch listAlgSig, whatever sig is.
				analyzeAlg(res, mapAlgAut, listAlgs, null, listAlgAut, false);
				analyzeAlg(res, mapAlgEnc, listAlgs, null, listAlgEnc, false);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Returns the list itself, so callers see later additions, and their changes affect the
		 * analyzer.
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

		public List<String> getListAlgAut() {
			return listAlgAut;
		}

		public List<String> getListAlgEnc() {
			return listAlgEnc;
		}

	}
}
