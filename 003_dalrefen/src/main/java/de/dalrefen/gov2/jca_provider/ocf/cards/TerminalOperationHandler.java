/*
 * Defines the contract for PIN verification and PIN change on a card terminal, together with
 * static helpers that route a PIN command to a PC/SC pinpad reader. The main helper may show a
 * reader message through the dialog. It then picks one path from the verify flag and the reader's
 * reported features: transparent pass-through, a step-wise start/poll/finish exchange, or a single
 * direct control call. In the step-wise paths the reader is polled every 50 ms for key events, and
 * the digit count is mirrored to the dialog. Polling stops on confirmation, cancel, error, card
 * removal, an empty reply or timeout, and the finish command is sent afterwards. The timeout for
 * that loop comes from the first two bytes of the command buffer.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Constants;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.constants.Constants;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public interface TerminalOperationHandler {

	/**
	 * Value to pass as the verify argument of Util.sendTerminalCMD to request verification;
	 * MODIFY_MODE is its false counterpart for a PIN change.
	 */
	static boolean VERIFY_MODE = true;
	static boolean MODIFY_MODE = false;

	ResponseAPDU verifyPassword(OCFCertificateInfo certInfo, GovCHVDialog chvDialog, PinInformationProvider pip)
			throws CardTerminalException,
			OperationCancelledException,
			InvalidCardChannelException,
			RetryCounterExpiredException,
			ResponseCodeException;

	ResponseAPDU modifyPassword(OCFCertificateInfo certInfo, GovCHVDialog chvDialog, PinInformationProvider pip, byte[] newPin, boolean direct)
			throws CardTerminalException,
			OperationCancelledException,
			InvalidCardChannelException,
			RetryCounterExpiredException,
			ResponseCodeException;

	byte[] sendTerminalCommand(int controlCode, byte[] controlStructure) throws IllegalArgumentException, CardTerminalException;

	boolean isStructureForFeatureValid(int featureTag, byte[] structure) throws IllegalArgumentException;

	void update(CardTerminal cardTerminal, Pcsc20Features features, String name);
	
	/**
	 * Stateless helpers; besides constants, the only shared member is the logger.
	 */
	static class Util implements Pcsc20Constants {

		/**
		 * Multiplies the second command byte in calculateTimeout, so each unit of that byte adds
		 * 12 seconds.
		 */
		private final static int TIMEOUT_KEY_COUNT_FACTOR = 12;
		private final static int MILLISECONDS_FACTOR = 1000;
		/**
		 * Milliseconds waited before each key poll and again after each non-empty reply, so one
		 * key event costs at least 100 ms.
		 */
		public final static int GET_KEY_PRESSED_DELAY = 50;
		private static final Log log = LogFactory.getLog(GovCS.class);


		/**
		 * Forwards the control code and structure only to a PCSCCardTerminal; any other terminal
		 * type sends nothing and gets the shared empty array, which looks the same as an empty
		 * reply.
		 */
		static byte[] sendTerminalCMD(CardTerminal cardTerminal,
				int controlCode,
				byte[] controlStructure) throws CardTerminalException {
			if (PCSCCardTerminal.class.isInstance(cardTerminal)) {
				PCSCCardTerminal terminal = (PCSCCardTerminal) cardTerminal;
				return terminal.sendTerminalCommand(controlCode, controlStructure);
			}
			return Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
		}

		/**
		 * Passes false for mctReaderDirect, so only the step-wise or direct verify/modify branches
		 * can be chosen.
		 */
		public static ResponseAPDU sendTerminalCMD(
				CardTerminal cardTerminal,
				CommandAPDU cmd,
				GovCHVDialog chvDialog,
				boolean verify,
				PinInformationProvider pip,
				Pcsc20Features pcsc20Features)
				throws CardTerminalException {
			return sendTerminalCMD(cardTerminal, cmd, chvDialog, verify, false, pip, pcsc20Features);
		}

		/**
		 * Any exception from the presence check counts as "no card", which ends a polling loop
		 * instead of propagating.
		 */
		private static boolean cardIsPresent(CardTerminal cardTerminal) {
			boolean result = false;
			try {
				result = cardTerminal.isCardPresent(0);
			} catch (Exception e) {
				// ignore
				result = false;
			}
			return result;
		}

		/**
		 * Send terminal command using a pinpad reader
		 */
		static ResponseAPDU
		sendTerminalCMD(CardTerminal cardTerminal,
				CommandAPDU cmd,
				GovCHVDialog chvDialog,
				boolean verify,
				boolean mctReaderDirect,
				PinInformationProvider pip,
				Pcsc20Features pcsc20Features)
				throws CardTerminalException {
			// Branches are tried in a fixed order: mct reader direct (feature 8), step-wise modify
			// (3), step-wise verify (1), direct modify (7), direct verify (6); if none applies, an
			// IllegalArgumentException is thrown.
			log.debug("PV/PM CMD : " + HexString.hexify(cmd.getBuffer(), false));
			Object monitor = null;
			// Computed before anything is shown; when true it rules out both step-wise branches,
			// so a direct branch is used if the reader supports it.
			boolean useDirect = usePCSCVerifyModifyDirect(cardTerminal, verify);
			try {
				// use pinpad reader to the maximum supported extent
				// do not use mct readers as pinpad readers
				if ( ! verify && mctReaderDirect) {
					// For a modify with mctReaderDirect, the message is shown only when the
					// reader's mct-direct code is 0 or the terminal is not PC/SC; otherwise
					// monitor stays null and the finally block hides nothing.
					if (pcsc20Features.getMctReaderDirect().valueAsNumber().intValue() == 0) {
						// show key messages if reader does not deal with it
						monitor = chvDialog.showReaderMessage();
					} else
						if( !(cardTerminal instanceof PCSCCardTerminal)) {
							// show key messages if using other protocols than PCSC20
							monitor = chvDialog.showReaderMessage();
						}
				} else {
					// Every verify call, and every modify without mctReaderDirect, shows the
					// reader message.
					monitor = chvDialog.showReaderMessage();
				}

				// feature 8: mct reader direct
				if (mctReaderDirect
						&& pcsc20Features.isFeatureSupported(8)
						&& cardTerminal instanceof PCSCCardTerminal) {
					// no further processing is done by the host system
					// the readers no longer deal specifically with the pin but will transmit the command quasi transparently to the SmartCard
					PCSCCardTerminal pct = (PCSCCardTerminal) cardTerminal;
					byte[] rc = null;
					// feature 10: ifd pin properties
					if (pcsc20Features.isFeatureSupported(10)) {
						log.debug("CMD: [get ifd pin properties]");
						// The IFD PIN properties reply is only logged; rc is reassigned by the
						// next command.
						rc = pct.sendTerminalCommand(pcsc20Features.getIFDPINProperties().valueAsNumber().intValue(), new byte[]{});
						log.debug("RES [get ifd pin properties]: " + HexString.hexify(rc));
					}
					log.debug("CMD [perform verification/perform modification - mct reader direct]: " + HexString.hexify(cmd.getBuffer(), false));
					// The whole command buffer is sent as the control structure, and the reader's
					// reply is wrapped as an APDU without inspecting status bytes.
					rc = pct.sendTerminalCommand(pcsc20Features.getMctReaderDirect().valueAsNumber().intValue(),
							cmd.getBuffer());
					log.debug("RES [perform verification/perform modification - mct reader direct]: " + HexString.hexify(rc));
					return new ResponseAPDU(rc);
				} else if ( ! useDirect
						&& ! verify
						&& pcsc20Features.isFeatureSupported(3)
						&& cardTerminal instanceof PCSCCardTerminal) {
					// step wise processing of the command via start/continue/end
					PCSCCardTerminal pct = (PCSCCardTerminal) cardTerminal;

					// Counts confirmations; a PIN change ends after the third one.
					int okCount = 0;
					// in CARD_INIT_2 mode one confirmation is already counted
					if (EnhancedGovCHVDialog.class.isInstance(chvDialog)
							&& ((EnhancedGovCHVDialog) chvDialog).getMode() == BDialogMode.CARD_INIT_2) {
						okCount++;
					}
					EnhancedGovCHVDialog tmpDialog = null;
					if (EnhancedGovCHVDialog.class.isInstance(chvDialog)) {
						tmpDialog = (EnhancedGovCHVDialog) chvDialog;
					}
					// A fresh local lock that no other thread can notify, so each m.wait acts as a
					// timed sleep.
					Object m = new Object();
					boolean loop = true;
					boolean cancel = false;
					boolean error = false;
					boolean timeout = false;
					// Example: buffer bytes 30 and 2 give 30000 + 24000 = 54000 ms, times 3 =
					// 162000 ms, or 108000 ms in CARD_INIT_2 mode where okCount starts at 1.
					long time = TerminalOperationHandler.Util.calculateTimeout(cmd) * (3 - okCount);
					long start = System.currentTimeMillis();
					long now = start;
					byte result = 0;
					int display = 0;
					byte[] rc = null;
					if (pcsc20Features.isFeatureSupported(10)) {
						log.debug("CMD: [get ifd pin properties]");
						rc = pct.sendTerminalCommand(pcsc20Features.getIFDPINProperties().valueAsNumber().intValue(), new byte[]{});
						log.debug("RES [get ifd pin properties]: " + HexString.hexify(rc));
					}
					log.debug("PM CMD [perform modification - modify pin start]: " + HexString.hexify(cmd.getBuffer(), false));
					// The start command must precede key polling; the finish command is sent after
					// the loop, however the loop ends.
					rc = pct.sendTerminalCommand(pcsc20Features.getModifyPINStart().valueAsNumber().intValue(), cmd.getBuffer());
					log.debug("PM RES [perform modification - modify pin start]: " + HexString.hexify(rc));
					synchronized (m) {
						while (loop) {
							try {
								now = System.currentTimeMillis();
								// Elapsed time is checked only at the top of each pass, so the
								// real duration can exceed the limit by one poll cycle.
								if ((now - start) > time) {
									loop = false;
									timeout = true;
								} else if (!cardIsPresent(pct)) {
									loop = false;
									error = true;
									cancel = true;
								} else {
									try {
										m.wait(GET_KEY_PRESSED_DELAY);
									} catch (InterruptedException ex) {
										// ignore and treat as error
										loop = false;
										error = true;
										break;
									}
									// The first byte of the reply is the key event; a null or
									// empty reply ends the loop through the else branch without
									// setting error.
									rc = pct.sendTerminalCommand(pcsc20Features.getGetKeyPressed().valueAsNumber().intValue(), new byte[]{});
									if (!ArrayUtil.isNullOrEmpty(rc)) {
										// wait some more time
										try {
											m.wait(GET_KEY_PRESSED_DELAY);
										} catch (InterruptedException ex) {
											// ignore and treat as error
											loop = false;
											error = true;
											break;
										}
										// Key codes follow the inline comments: 0 none, 43 digit,
										// 13 confirm, 27 cancel, 8 remove digit, 10 clear, 64
										// error; anything else is logged and ends the loop.
										result = rc[0];
										// no key pressed
										if (result == 0) {
											// Skips the redraw, since nothing changed.
											continue;
										}
										// digit entered
										if (result == 43) {
											display++;
										// confirmation
										} else if (result == 13) {
											okCount++;
											// The break leaves the while loop directly, so the
											// dialog is not told about the third confirmation.
											if (okCount == 3) {
												break;
											}
											if (tmpDialog != null) {
												// The enhanced dialog learns how many confirmations
												// have been made, and the digit count restarts at
												// zero for the next entry.
												tmpDialog.displayMessage(monitor, okCount);
											}
											display = 0;
										// cancel
										} else if (result == 27) {
											loop = false;
											cancel = true;
											break;
										// remove last digit
										} else if (result == 8) {
											// A removal with no digits shown is ignored, which
											// keeps display non-negative and skips the redraw.
											if (display == 0) {
												continue;
											}
											display--;
										// clear input
										} else if (result == 10) {
											display = 0;
										// error
										} else if (result == 64) {
											loop = false;
											error = true;
											break;
										} else {
											log.debug("unknown return of reader: " + HexUtil.hexify(rc));
											loop = false;
											error = true;
											break;
										}
										// The dialog gets only a count of placeholder digits,
										// never the digits themselves.
										chvDialog.pseudoDisplay(display);
									} else {
										loop = false;
									}
								}
							} catch (CardTerminalException e) {
								// A terminal error from the presence check or the key poll ends
								// polling, but the finish command below is still sent.
								loop = false;
								error = true;
							}
						}
					}
					log.debug("PM CMD: [perform modification - modify pin finish]");
					// Sent with an empty structure; its reply is the card response returned to the
					// caller.
					rc = pct.sendTerminalCommand(pcsc20Features.getModifyPINFinish().valueAsNumber().intValue(), new byte[]{});
					log.debug("PM RES [perform modification - modify pin finish]: " + HexString.hexify(rc));
					return new ResponseAPDU(rc);
				} else if (!useDirect
						&& verify
						&& pcsc20Features.isFeatureSupported(1)
						&& cardTerminal instanceof PCSCCardTerminal) {
					// step wise processing of the command via start/continue/end
					PCSCCardTerminal pct = (PCSCCardTerminal) cardTerminal;
					Object m = new Object();
					boolean loop = true;
					boolean cancel = false;
					boolean error = false;
					boolean timeout = false;
					// Verification uses the single computed timeout with no multiplier, since only
					// one entry is made.
					long time = TerminalOperationHandler.Util.calculateTimeout(cmd);
					long start = System.currentTimeMillis();
					long now = start;
					byte result = 0;
					int display = 0;
					byte[] rc = null;
					if (pcsc20Features.isFeatureSupported(10)) {
						log.debug("CMD: [get ifd pin properties]");
						rc = pct.sendTerminalCommand(pcsc20Features.getIFDPINProperties().valueAsNumber().intValue(), new byte[]{});
						log.debug("RES [get ifd pin properties]: " + HexString.hexify(rc));
					}
					log.debug("PV CMD [perform verification - verify pin start]: " + HexString.hexify(cmd.getBuffer(), false));
					rc = pct.sendTerminalCommand(pcsc20Features.getVerifyPINStart().valueAsNumber().intValue(), cmd.getBuffer());
					log.debug("PV RES [perform verification - verify pin start]: " + HexString.hexify(rc));
					synchronized (m) {
						while (loop) {
							try {
								now = System.currentTimeMillis();
								if ((now - start) > time) {
									loop = false;
									timeout = true;
								} else if (!cardIsPresent(pct)) {
									loop = false;
									error = true;
									cancel = true;
								} else {
									try {
										m.wait(GET_KEY_PRESSED_DELAY);
									} catch (InterruptedException ex) {
										// ignore and treat as error
										loop = false;
										error = true;
										break;
									}
									rc = pct.sendTerminalCommand(pcsc20Features.getGetKeyPressed().valueAsNumber().intValue(), new byte[]{});
									if (!ArrayUtil.isNullOrEmpty(rc)) {
										// wait some more time
										try {
											m.wait(GET_KEY_PRESSED_DELAY);
										} catch (InterruptedException ex) {
											// ignore and treat as error
											loop = false;
											error = true;
											break;
										}
										result = rc[0];
										// no key pressed
										if (result == 0) {
											continue;
										}
										// digit entered
										if (result == 43) {
											display++;
										// confirmation
										} else if (result == 13) {
											// Verification ends at the first confirmation.
											loop = false;
											break;
										// cancel
										} else if (result == 27) {
											loop = false;
											cancel = true;
											break;
										// remove last digit
										} else if (result == 8) {
											if (display == 0) {
												continue;
											}
											display--;
										// clear input
										} else if (result == 10) {
											display = 0;
										// error
										} else if (result == 64) {
											loop = false;
											error = true;
											break;
										} else {
											log.debug("unknown return of reader: " + HexUtil.hexify(rc));
											loop = false;
											error = true;
											break;
										}
										chvDialog.pseudoDisplay(display);
									} else {
										loop = false;
									}
								}
							} catch (CardTerminalException e) {
								loop = false;
								error = true;
							}
						}
					}
					log.debug("PM CMD: [perform verification - verify pin finish]");
					// Like the modify path, this finish command runs after the loop regardless of
					// how it ended, and its reply is returned.
					rc = pct.sendTerminalCommand(pcsc20Features.getVerifyPINFinish().valueAsNumber().intValue(), new byte[]{});
					log.debug("PV RES [perform verification - verify pin finish]: " + HexString.hexify(rc));
					return new ResponseAPDU(rc);
				} else
					if (!verify
					&& pcsc20Features.isFeatureSupported(7)
					&& cardTerminal instanceof PCSCCardTerminal) {
					// native modification of pin by the reader
					PCSCCardTerminal pct = (PCSCCardTerminal) cardTerminal;
					log.debug("PM CMD [perform modification - modify pin direct]: " + HexString.hexify(cmd.getBuffer(), false));
					// One call in which the reader handles the whole entry itself, so there is no
					// polling or digit mirroring here.
					byte[] rc = pct.sendTerminalCommand(pcsc20Features.getModifyPINDirect().valueAsNumber().intValue(), cmd.getBuffer());
					log.debug("PM RES [perform modification - modify pin direct]: " + HexString.hexify(rc));
					log.debug("RES: " + HexString.hexify(rc));
					return new ResponseAPDU(rc);
				} else
					if (verify
					&& pcsc20Features.isFeatureSupported(6)
					&& cardTerminal instanceof PCSCCardTerminal) {
					// native verification of pin by the reader
					PCSCCardTerminal pct = (PCSCCardTerminal) cardTerminal;
					log.debug("PV CMD [perform verification - verify pin direct]: " + HexString.hexify(cmd.getBuffer(), false));
					byte[] rc = pct.sendTerminalCommand(pcsc20Features.getVerifyPINDirect().valueAsNumber().intValue(), cmd.getBuffer());
					log.debug("PV RES [perform verification - verify pin direct]: " + HexString.hexify(rc));
					return new ResponseAPDU(rc);
				} else {
					// Reached, for example, when the terminal is not PC/SC or the reader reports
					// none of the needed features; the finally block still runs.
					throw new IllegalArgumentException("illegal execution");
				}
			} finally {
				// Runs on every exit, including exceptions, so a shown reader message is always
				// hidden.
				if (monitor != null) {
					chvDialog.hideReaderMessage(monitor);
				}
			}
		}

		/**
		 * Check whether hosted pcsc20 reader is supposed to be able to handle the given reader though the available PCSC enabled reader system
		 * @param cardTerminal Generic terminal object to be checked
		 * @param verify "true" if verify, "false" if modify is to be called
		 * @return "true" if hosted pcsc20 reader is supposed to handle it
		 *         "false" if the given reader is to be handled byt the pinpad class
		 */
		public static boolean usePCSCVerifyModifyDirect(CardTerminal cardTerminal, boolean verify) {
			// Stays false for any terminal that is not a PCSCCardTerminal.
			boolean useDirect = false;
			if (cardTerminal instanceof PCSCCardTerminal) {
				Pcsc20Features feat = ((PCSCCardTerminal) cardTerminal).getPcsc20Features();
				// The decision is delegated to the terminal's feature object, keyed by the
				// terminal name and the mode.
				useDirect = feat.usePCSCVerifyModifyDirect(cardTerminal.getName(), verify);
			}
			return useDirect;
		}

		public static long calculateTimeout(CommandAPDU cmd) {
			// The first two buffer bytes are read as unsigned values from 0 to 255, so byte -1
			// becomes 255; the buffer must hold at least two bytes.
			int delayInput = cmd.getBuffer()[0];
			if (delayInput < 0) {
				delayInput += 256;
			}
			int delayKey = cmd.getBuffer()[1];
			if (delayKey < 0) {
				delayKey += 256;
			}
			// Seconds from the first byte plus 12 seconds per unit of the second, in milliseconds;
			// for example, 30 and 2 give 54000. The maximum, 255000 + 3060000 = 3315000, fits in
			// an int.
			return (delayInput * MILLISECONDS_FACTOR) + (TIMEOUT_KEY_COUNT_FACTOR * delayKey * MILLISECONDS_FACTOR);
		}
	}
}
