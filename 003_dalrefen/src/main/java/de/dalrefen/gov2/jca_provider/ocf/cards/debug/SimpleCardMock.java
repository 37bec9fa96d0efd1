/*
 * Implements CardMock as a stub: it keeps a fixed list of method names and answers every card
 * operation with a neutral default value. Object results are null, numeric results are 0, boolean
 * results are false, and the void select and reset calls do nothing. The one exception is the
 * channel-based isKeyInitialized, which returns true. supportsMethod is the only method whose
 * answer depends on what was passed to the constructor. A GovCS handed to the three-argument
 * constructor is stored and exposed to subclasses through getGovCS, but no method here reads it;
 * subclasses can override the non-final methods to return real data.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.debug;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;

import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

public class SimpleCardMock implements CardMock {

    /**
     * Filled once, in the constructor, by copying the caller's elements into this list, so later
     * changes to the caller's list do not affect supportsMethod. Duplicates are kept, and they are
     * harmless because lookups only test membership.
     */
    private final List<String> listMethodNames = new ArrayList<String>();

    /**
     * Stays null when either of the two shorter constructors is used, so subclasses calling
     * getGovCS must handle null.
     */
    private GovCS govCS = null;

    /**
     * Final, so subclasses can read the stored GovCS but cannot change how it is obtained. It
     * returns null unless the three-argument constructor received one.
     */
    protected final GovCS getGovCS() {
        return govCS;
    }

    /**
     * Wraps the single name in a one-element list. A null argument yields a list holding one null
     * entry, and supportsMethod(null) then returns true.
     */
    public SimpleCardMock(String methodName) {
        this(null, Arrays.asList(methodName));
    }

    /**
     * Delegates with a null GovCS, so getGovCS returns null for mocks built this way.
     */
    public SimpleCardMock(List<String> listMethodNames) {
        this(null, listMethodNames);
    }

    /**
     * A null list is tolerated and leaves the internal list empty, so supportsMethod answers false
     * for every name; the GovCS is stored as given, null included.
     */
    public SimpleCardMock(GovCS govCS, List<String> listMethodNames) {
        if (listMethodNames != null) {
            this.listMethodNames.addAll(listMethodNames);
        }
        this.govCS = govCS;
    }

    /**
     * Final, so subclasses cannot widen or narrow what the mock claims. Matching uses
     * String.equals, which is exact and case-sensitive: new SimpleCardMock("signHash") answers
     * true for "signHash" but false for "SignHash" or "signHash(...)".
     */
    @Override
    public final boolean supportsMethod(String methodName) {
        return listMethodNames.contains(methodName);
    }

    /**
     * Returns null instead of a result object, so a caller that dereferences the result without
     * checking it gets a NullPointerException.
     */
    @Override
    public SecureCard.SecurityProtocolResult<?> allocateSecureContext(SecureCard.SecurityProtocol securityProtocol, SecureCard.SecurityProtocolParameter securityParameters) throws IllegalArgumentException, CardServiceException, CardTerminalException {
        return null;
    }

    /**
     * Both authentify overloads return null without inspecting the value, PIN or algorithm, and
     * they never throw any of their declared exceptions.
     */
    @Override
    public GovCS.ResultObject authentify(OCFCertificateInfo _info, byte[] value, char[] _pin, String algorithm, AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException, CardTerminalException {
        return null;
    }

    @Override
    public GovCS.ResultObject authentify(CardKey _key, byte[] value, char[] _pin, String algorithm, AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, CardTerminalException, OperationCancelledException {
        return null;
    }

    /**
     * Both changePassword overloads return 0 and leave the PIN arrays untouched; no PIN check
     * happens, so WrongPinException and the other declared errors never arise here.
     */
    @Override
    public int changePassword(CardPin pin, char[] _pin, char[] _newpin) throws WrongPinException, RetryCounterExpiredException, ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
        return 0;
    }

    @Override
    public int changePassword(OCFCertificateInfo _info, char[] _pin, char[] _newpin) throws WrongPinException, RetryCounterExpiredException, ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
        return 0;
    }

    /**
     * Returns no Card for any terminal or slot, so whatever builds card models from this mock
     * receives null.
     */
    @Override
    public Card createCardInt(Terminal terminal, int slotID) {
        return null;
    }

    @Override
    public OCFCertificateInfo[] createCertificateInfos() {
        return null;
    }

    /**
     * Both decrypt overloads return null regardless of key or input bytes; no PIN is verified and
     * nothing is thrown.
     */
    @Override
    public GovCS.ResultObject decrypt(OCFCertificateInfo _info, byte[] bytes, char[] _pin, AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
        return null;
    }

    @Override
    public GovCS.ResultObject decrypt(CardKey _key, byte[] bytes, char[] _pin, AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
        return null;
    }

    /**
     * Like createCertificateInfos, this returns null rather than an empty array, so callers
     * iterating over certificates must check for null first.
     */
    @Override
    public OCFCertificateInfo[] getAllCertificates() {
        return null;
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
        return null;
    }

    @Override
    public Card.CardTypeEnum getCardTypeEnum() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public byte[] getHistoricals() {
        return null;
    }

    @Override
    public String getIndentifier() {
        return null;
    }

    @Override
    public char[] getInitPIN() {
        return null;
    }

    /**
     * Returns 0, and getMinPINLength below also returns 0, so the mock reports a minimum and
     * maximum PIN length that are both zero.
     */
    @Override
    public int getMaxPINLength(OCFCertificateInfo _info) {
        return 0;
    }

    /**
     * Uses the Integer wrapper, so null is returned here; unboxing it into an int would throw a
     * NullPointerException.
     */
    @Override
    public Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
        return null;
    }

    @Override
    public int getMinPINLength(OCFCertificateInfo _info) {
        return 0;
    }

    @Override
    public Integer getMinPINLengthInit(OCFCertificateInfo _info) {
        return null;
    }

    @Override
    public PinEncoder getPINEncoding(OCFCertificateInfo _info) {
        return null;
    }

    /**
     * The filler byte and the block length below are both 0, and padPin returns null, so nothing
     * padding-related yields usable data from this mock.
     */
    @Override
    public byte getPasswordBlockFiller(OCFCertificateInfo _info) {
        return 0;
    }

    @Override
    public int getPasswordBlockLength(OCFCertificateInfo _info) {
        return 0;
    }

    /**
     * Both single-argument getRetryCount overloads report 0 remaining retries but never throw
     * RetryCounterExpiredException.
     */
    @Override
    public int getRetryCount(CardPin _pin) throws NotYetInitializedException, RetryCounterExpiredException {
        return 0;
    }

    @Override
    public int getRetryCount(OCFCertificateInfo _info) throws NotYetInitializedException, RetryCounterExpiredException {
        return 0;
    }

    @Override
    public SecureCard.SecurityProtocol getSecurityProtocol() {
        return null;
    }

    @Override
    public List<SecureCard.SecurityProtocol> getSupportedSecurityProtocols() {
        return null;
    }

    /**
     * Answers false for every input, including a null array and the same bytes getHistoricals
     * would return, since that method returns null.
     */
    @Override
    public boolean historicalsEquals(byte[] _historicals) {
        return false;
    }

    /**
     * Both initPassword overloads return 0 and ignore the current and new PIN arrays.
     */
    @Override
    public int initPassword(CardPin _pin, char[] pin, char[] _newpin) throws WrongPinException, RetryCounterExpiredException, ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
        return 0;
    }

    @Override
    public int initPassword(OCFCertificateInfo _info, char[] pin, char[] _newpin) throws WrongPinException, RetryCounterExpiredException, ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
        return 0;
    }

    /**
     * This overload returns false, while the channel-based isKeyInitialized near the end returns
     * true, so the answer depends on which overload a caller uses.
     */
    @Override
    public boolean isKeyInitialized(OCFCertificateInfo _info) throws ResponseCodeException, CardTerminalException {
        return false;
    }

    /**
     * This and the following boolean queries up to usesNullPIN all return false, so the mock
     * claims neither keyboard use, pinpad suitability, a secure state nor a null PIN.
     */
    @Override
    public boolean isKeybordAllowed() {
        return false;
    }

    @Override
    public boolean isPinpadUsableChangeCaseForT50PinOfVariableLength() {
        return false;
    }

    @Override
    public boolean isPinpadUsableInitCaseForT50PinOfVariableLength() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    /**
     * Returns null, not an empty array, for any PIN and certificate info.
     */
    @Override
    public byte[] padPin(OCFCertificateInfo _info, char[] _pin) {
        return null;
    }

    /**
     * Both readIssuerFromATR overloads return null and never touch the channel.
     */
    @Override
    public String readIssuerFromATR(CardChannel _channel) {
        return null;
    }

    @Override
    public String readIssuerFromATR(CardChannel _channel, int bytes) {
        return null;
    }

    /**
     * Returns null without reading; the offset and length are not range-checked.
     */
    @Override
    public GovCS.ResultObject readSelectedFile(CardChannel _channel, int _offset, int _length) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
        return null;
    }

    /**
     * Returns false even though allocateSecureContext never set up a context, and it throws
     * nothing.
     */
    @Override
    public boolean releaseSecureContext() throws CardServiceException, CardTerminalException {
        return false;
    }

    /**
     * No state to clear: the name list and GovCS are fixed after construction, so reset leaves
     * supportsMethod's answers unchanged.
     */
    @Override
    public void reset() {
    }

    /**
     * The select methods here and below are no-ops; they issue no commands on the channel and
     * never throw, so a following readSelectedFile still returns null.
     */
    @Override
    public void selectFile(CardChannel _channel, OCFCertificateInfo _info, boolean file) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
    }

    @Override
    public void selectFile(CardChannel _channel, FileReference _file) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
    }

    @Override
    public void selectMasterFile(CardChannel _channel) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
    }

    @Override
    public void selectSubDirectory(CardChannel _channel, FileReference _directory) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
    }

    /**
     * Both signHash overloads return null regardless of hash value, algorithm or PIN.
     */
    @Override
    public GovCS.ResultObject signHash(OCFCertificateInfo _info, byte[] value, char[] _pin, String algorithm, AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
        return null;
    }

    @Override
    public GovCS.ResultObject signHash(CardKey _key, byte[] value, char[] _pin, String algorithm, AlgorithmParameters algorithmParameters) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
        return null;
    }

    @Override
    public boolean useKeyboard() {
        return false;
    }

    @Override
    public boolean usesNullPIN() {
        return false;
    }

    /**
     * All three verifyPassword overloads return 0 for any PIN, including null, and never throw
     * WrongPinException or PinDeactivatedException.
     */
    @Override
    public int verifyPassword(CardPin pin, char[] _pin) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, CardTerminalException, OperationCancelledException {
        return 0;
    }

    @Override
    public int verifyPassword(OCFCertificateInfo _info, char[] _pin) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, CardTerminalException, OperationCancelledException {
        return 0;
    }

    @Override
    public int verifyPassword(CardChannel _channel, OCFCertificateInfo _info, char[] _pin) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException, PinDeactivatedException {
        return 0;
    }

    /**
     * {@inheritDoc }
     *
     * @param _channel {@inheritDoc }
     * @param _info {@inheritDoc }
     * @param _type {@inheritDoc }
     * @param _hashAlgorithm {@inheritDoc }
     * @param algorithmParameters {@inheritDoc }
     *
     * @return {@inheritDoc }
     *
     * @throws InvalidCardChannelException {@inheritDoc }
     * @throws ResponseCodeException {@inheritDoc }
     * @throws CardTerminalException {@inheritDoc }
     */
    @Override
    public GovCS.ResultObject setSecurityEnvironment(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, ResponseCodeException, CardTerminalException {
        // Returns null for every type and hash algorithm without touching the channel.
        return null;
    }

    /**
     * {@inheritDoc }
     *
     * @param _channel {@inheritDoc }
     * @param _info {@inheritDoc }
     *
     * @return {@inheritDoc }
     *
     * @throws de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException {@inheritDoc }
     * @throws de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException {@inheritDoc }
     * @throws opencard.core.service.InvalidCardChannelException {@inheritDoc }
     * @throws opencard.core.terminal.CardTerminalException {@inheritDoc }
     * @throws de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException {@inheritDoc }
     * @throws de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException {@inheritDoc }
     */
    @Override
    public int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException, PinDeactivatedException {
        // Reports 0 retries, like the other getRetryCount overloads, without checking the channel
        // or certificate info.
        return 0;
    }

    /**
     * {@inheritDoc }
     *
     * @param _channel {@inheritDoc }
     * @param _info {@inheritDoc }
     *
     * @return {@inheritDoc }
     *
     * @throws de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException {@inheritDoc }
     * @throws de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException {@inheritDoc }
     * @throws opencard.core.terminal.CardTerminalException {@inheritDoc }
     * @throws opencard.core.service.InvalidCardChannelException {@inheritDoc }
     */
    @Override
    public boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException {
        // Returns true unconditionally; this is the only method in the mock whose default is a
        // positive answer rather than null, 0 or false.
        return true;
    }
}
