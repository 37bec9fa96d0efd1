package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;

import opencard.core.terminal.CardTerminalException;

/**
 * Provides card specific information about PIN verification and modification
 *
 */
public interface PinInformationProvider {

    /**
     * returns the PIN id for the used PIN
     *
     * @param info
     * @return
     */
    byte getPinID(OCFCertificateInfo info);

    /**
     * returns whether the card is a cyberJack
     *
     * @return
     */
    boolean isCyberJack();

    /**
     * Returns the PIN padded according to the specification of the used card.
     * If no padding is needed the unmodified PIN should be returned in an byte
     * array.
     *
     * @param info
     * @param pin pin to pad
     * @return padded pin
     */
    byte[] padPin(OCFCertificateInfo info, char[] pin);

    /**
     * Returns the maximum length of the PIN.
     *
     * @param info
     * @return
     */
    int getMaxPINLength(OCFCertificateInfo info);

    /**
     * Returns the minimum length of the PIN.
     *
     * @param info
     * @return
     */
    int getMinPINLength(OCFCertificateInfo info);

    /**
     * Returns the maximum length of the PIN, if that differs from
     * getMaxPINLength
     *
     * @param info
     * @return
     */
    Integer getMaxPINLengthInit(OCFCertificateInfo info);

    /**
     * Returns the minimum length of the PIN, if that differs from
     * getMinPINLength
     *
     * @param info
     * @return
     */
    Integer getMinPINLengthInit(OCFCertificateInfo info);

    /**
     * Returns the filler byte used by the card. e.g. 0xFF or 0x00
     *
     * @param info
     * @return
     */
    byte getPasswordBlockFiller(OCFCertificateInfo info);

    /**
     * Returns the length of the PIN block of this card. Should be 0 if not
     * needed
     *
     * @param info
     * @return
     */
    int getPasswordBlockLength(OCFCertificateInfo info);

    /**
     * Returns the initial PIN used by the card
     *
     * @param info
     * @return
     */
    char[] getInitPin(OCFCertificateInfo info);

    /**
     * Returns the if the card uses a null initial PIN
     *
     * @param info
     * @return
     */
    boolean usesNullPin(OCFCertificateInfo info);

    /**
     * Checks if the card is initialized
     *
     * @param info
     * @return
     * @throws CardTerminalException
     * @throws ResponseCodeException
     */
    boolean isInitialized(OCFCertificateInfo info)
            throws CardTerminalException, ResponseCodeException;

    /**
     * Returns how many retries are left
     *
     * @param info certificate info of card
     * @return number of left retries
     * @throws NotYetInitializedException
     * @throws RetryCounterExpiredException
     * @throws PinDeactivatedException
     */
    int getRetryCount(OCFCertificateInfo info)
            throws NotYetInitializedException, RetryCounterExpiredException,
            PinDeactivatedException;

    /**
     * Returns the used PIN encoder
     *
     * @param info
     * @return
     */
    PinEncoder getPinEncoder(OCFCertificateInfo info);
    
}
