/*
 * Represents a PIN on a smart card as a card object and forwards its operations (verify, change,
 * init, retry count, initialization check, length and padding queries) to the GovCS card service.
 * The PIN is tied to one or more key IDs: getKeys resolves them lazily through the card, and
 * getInfos caches each key's certificate info. Most operations then pass the first info holding an
 * X.509 certificate to the service. Every service-backed method first calls getCS, which also
 * fills the info cache, so getInfo must run after it. The supported and enabled flags are plain
 * switches that callers read and set.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCSAccessor;
import de.dalrefen.gov2.jca_provider.ocf.model.AbstractCardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.CardRegistry;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;

import iso.std.iso_iec._24727.tech.schema.DIDInfoType;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

public class CardPinImpl extends AbstractCardObject<FileEntry, DIDInfoType> implements CardPin {

    /**
     * When true, the retry count and initialization checks query the service with this PIN object
     * itself; when false, they query it with a certificate info instead.
     */
    private boolean useCardPinForAccessEnabled = false;
    /**
     * All capability flags start true, and disableAllPinFunctions clears every one.
     * changeSupported is private and has no setter here, so in this class only
     * disableAllPinFunctions changes it.
     */
    private boolean changeSupported = true;
    private boolean changeEnabled = true;
    private boolean initSupported = true;
    private boolean initEnabled = true;
    private boolean unblockSupported = true;
    private boolean unblockEnabled = true;
    private boolean setSupported = true;
    private boolean setEnabled = true;
    private boolean verifySupported = true;
    private boolean verifyEnabled = true;
    /**
     * Caches filled lazily by getKeys and getInfos and cleared by disposeInt. keyIDs is set by the
     * constructor and holds the IDs that getKeys resolves.
     */
    private OCFCertificateInfo[] infos = null;
    private CardKey[] keys = null;
    private long[] keyIDs = null;
    /**
     * Sentinel meaning no PIN ID; disposeInt writes it back into pinID.
     */
    private static final byte NO_PINID = -1;
    private byte pinID = NO_PINID;

    /**
     * Pin type will default to PIN.
     */
    public CardPinImpl(String name, long id, FileEntry innerObject, long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry) {
        this(NO_LOCK, name, id, CardPinTypeEnum.PIN.getType(), innerObject, cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry);
    }
    
    /**
     * Pin type will default to PIN.
     */
    public CardPinImpl(Object disposeLock, String name, long id, FileEntry innerObject, long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry) {
        this(disposeLock, name, id, CardPinTypeEnum.PIN.getType(), innerObject, cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry);
    }

    public CardPinImpl(String name, long id, Type type, FileEntry innerObject, long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry) {
        this(NO_LOCK, name, id, type, innerObject, cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry);
    }

    public CardPinImpl(Object disposeLock, String name, long id, Type type, FileEntry innerObject, long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry) {
        // Delegates with pin ID -127 and key ID -1. The next constructor wraps that key ID in a
        // one-element array, so getKeys later looks up exactly one key.
        this(disposeLock, name, id, type, innerObject, cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry, (byte) -127, -1L);
    }

    public CardPinImpl(Object disposeLock, String name, long id, Type type, FileEntry innerObject, long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry, byte pinID, long keyID) {
        this(disposeLock, name, id, type, innerObject, cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry, pinID, new long[]{keyID});
    }

    /**
     * keyIDs is stored by reference as given. A null array leaves getKeys and getInfos returning
     * null.
     */
    public CardPinImpl(Object disposeLock, String name, long id, Type type, FileEntry innerObject, long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry, byte pinID, long[] keyIDs) {
        super(disposeLock, name, id, type, innerObject, cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry);
        this.pinID = pinID;
        this.keyIDs = keyIDs;
    }

    /**
     * Builds the info array once from getKeys, slot by slot, so infos[i] belongs to keys[i] and
     * stays null where the key is null. If getKeys returns null, the cache stays null and the next
     * call tries again. Returns null once disposed.
     */
    @Override
    public OCFCertificateInfo[] getInfos() {
        synchronized (this) {
            if (super.isDisposed()) {
                return null;
            }
            if (infos == null) {
                CardKey[] keys = getKeys();
                if (keys != null) {
                    infos = new OCFCertificateInfo[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        if (keys[i] != null) {
                            infos[i] = keys[i].getInfo();
                        }
                    }
                }
            }
            return infos;
        }
    }

    /**
     * Resolves each stored key ID through the owning card the first time and caches the array. The
     * array length equals keyIDs.length even when a lookup yields null.
     */
    @Override
    public CardKey[] getKeys() {
        synchronized (this) {
            if (super.isDisposed()) {
                return null;
            }
            if (keys == null && keyIDs != null) {
                keys = new CardKey[keyIDs.length];
                for (int i = 0; i < keyIDs.length; i++) {
                    // look up each key by its stored key ID, not by its index
                    keys[i] = super.getCard().getKeyByID(keyIDs[i],1);
                }
            }
            return keys;
        }
    }

    /**
     * Like the other service getters, it returns a neutral value when there is no card service.
     * Otherwise it asks the service with the first certificate-bearing info, which may be null.
     */
    @Override
    public PinEncoder getEncoder() {
        GovCS cs = getCS();
        if (cs == null) {
            return null;
        }
        return cs.getPinEncoder(getInfo());
    }

    @Override
    public int getMaximumLength() {
        GovCS cs = getCS();
        if (cs == null) {
            return -1;
        }
        return cs.getMaxPINLength(getInfo());
    }

    /**
     * @return the first certificate info holding a readable certificate, or null
     */
    private OCFCertificateInfo getInfo() {
        OCFCertificateInfo result = null;
        OCFCertificateInfo[] infos = this.infos;
        if (infos != null) {
            for (int i = 0; i < infos.length; i++) {
                if (infos[i] != null) {
                    if (infos[i].getX509Certificate() != null) {
                        result = infos[i];
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int getMinimumLength() {
        GovCS cs = getCS();
        if (cs == null) {
            return -1;
        }
        return cs.getMinPINLength(getInfo());
    }

    @Override
    public Byte getPadByte() {
        GovCS cs = getCS();
        if (cs == null) {
            return null;
        }
        // A filler byte of zero is reported as no pad byte, so callers get null rather than 0.
        byte b = cs.getPasswordBlockFiller(getInfo());
        return b != 0 ? b : null;
    }

    @Override
    public int getPinType() {
        return super.getTypeValue();
    }

    @Override
    public int getPaddingLength() {
        GovCS cs = getCS();
        if (cs == null) {
            return 0;
        }
        return cs.getPasswordBlockLength(getInfo());
    }

    @Override
    public boolean isPadded() {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }
        // A password block length of -1 from the service means unpadded; any other value,
        // including 0, counts as padded.
        int pbl = cs.getPasswordBlockLength(getInfo());
        return pbl != -1;
    }

    /**
     * Returns false if already disposed. Otherwise it drops the PIN ID, the key IDs and both
     * caches under this object's monitor and returns true.
     */
    @Override
    protected boolean disposeInt() {
        synchronized (this) {
            if (super.isDisposed()) {
                return false;
            }
            pinID = NO_PINID;
            infos = null;
            keys = null;
            keyIDs = null;
            return true;
        }
    }

    @Override
    public byte getPinID() {
        return pinID;
    }

    @Override
    public boolean reset() {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }

        cs.reset();
        return true;
    }

    @Override
    public boolean unblock(final char[] _challenge, final char[] _newPIN) {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }
        return false;
    }

    @Override
    public boolean verify(char[] _pin) throws ResponseCodeException,
            WrongPinException, RetryCounterExpiredException,
            NotYetInitializedException, CardTerminalException,
            OperationCancelledException {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }

        // Failure is reported only through the exceptions verifyPassword throws; when it returns
        // normally, the PIN counts as verified.
        cs.verifyPassword(getInfo(), _pin);
        return true;
    }

    @Override
    public int getRetries() throws NotYetInitializedException,
            RetryCounterExpiredException, PinDeactivatedException {
        GovCS cs = getCS();
        if (cs == null) {
            return -1;
        }
        // With card-PIN access the service is asked with this PIN object; otherwise it is asked
        // with the first info holding a certificate.
        if (useCardPinForAccessEnabled) {
            return cs.getRetryCount(this);
        } else {
            // take first usable certificate info for retries.
            return cs.getRetryCount(getInfo());
        }
    }

    @Override
    public boolean isInitialized() throws CardTerminalException,
            ResponseCodeException {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }
        // Without card-PIN access, the key status is read from the first cached info, not the
        // first certificate-bearing one as in getRetries.
        if(useCardPinForAccessEnabled) {
            return cs.isInitialized(this);
        } else {
            return cs.isKeyInitialized(infos[0]);
        }
    }
    
    @Override
    public boolean isInitialized(CardChannel channel) throws CardTerminalException, ResponseCodeException, InvalidCardChannelException, RetryCounterExpiredException {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }

        // Makes the same choice as isInitialized(), but runs over the given channel through a
        // GovCSAccessor wrapping the service.
        if(useCardPinForAccessEnabled) {
            return new GovCSAccessor(cs).isInitialized(channel, this);
        } else {
            return new GovCSAccessor(cs).isKeyInitialized(channel, infos[0]);
        }
    }

    @Override
    public boolean change(char[] _pin, char[] _newPIN)
            throws WrongPinException, RetryCounterExpiredException,
            ResponseCodeException, WrongConfirmedNewPinException,
            NotYetInitializedException, OperationCancelledException,
            PinDeactivatedException {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }
        // Reads the field once into a local, so the null check and the index use the same array.
        // It passes the first info whatever its certificate, or null when there is no cache.
        // Success is a returned status of 0x9000; any other status gives false.
        OCFCertificateInfo[] infos = this.infos;
        return 0x9000 == cs.changePassword(
                infos != null ? infos[0] : null,
                _pin, _newPIN);
    }

    /**
     * Returns the card service from the base class and, as a side effect, fills the info cache if
     * it is still null. It does this whether or not the service is null.
     */
    private GovCS getCS() {
        GovCS cs = super.getCardService();
        if (infos == null) {
            getInfos();
        }
        if (infos != null && infos.length == 0) {
        }
        return cs;
    }

    @Override
    public boolean init(char[] _pin, char[] _newPIN)
            throws WrongPinException, RetryCounterExpiredException,
            ResponseCodeException, WrongConfirmedNewPinException,
            NotYetInitializedException, OperationCancelledException,
            PinDeactivatedException {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }

        // True only when initPassword returns the status 0x9000.
        return 0x9000 == cs.initPassword(getInfo(), _pin, _newPIN);
    }

    @Override
    public boolean isInitSupported() {
        return initSupported;
    }

    public void setInitSupported(boolean initSupported) {
        this.initSupported = initSupported;
    }

    @Override
    public boolean isInitEnabled() {
        return initEnabled;
    }

    public void setInitEnabled(boolean initEnabled) {
        this.initEnabled = initEnabled;
    }

    @Override
    public boolean isUnblockSupported() {
        return unblockSupported;
    }

    public void setUnblockSupported(boolean unblockSupported) {
        this.unblockSupported = unblockSupported;
    }

    @Override
    public boolean isUnblockEnabled() {
        return unblockEnabled;
    }

    public void setUnblockEnabled(boolean unblockEnabled) {
        this.unblockEnabled = unblockEnabled;
    }

    @Override
    public boolean isSetSupported() {
        return setSupported;
    }

    public void setSetSupported(boolean setSupported) {
        this.setSupported = setSupported;
    }

    @Override
    public boolean isSetEnabled() {
        return setEnabled;
    }

    public void setSetEnabled(boolean setEnabled) {
        this.setEnabled = setEnabled;
    }

    @Override
    public boolean isVerifySupported() {
        return verifySupported;
    }

    public void setVerifySupported(boolean verifySupported) {
        this.verifySupported = verifySupported;
    }

    @Override
    public boolean isVerifyEnabled() {
        return verifyEnabled;
    }

    public void setVerifyEnabled(boolean verifyEnabled) {
        this.verifyEnabled = verifyEnabled;
    }

    @Override
    public boolean useCardPinForAccess(){
        return this.useCardPinForAccessEnabled;
    }
    
    @Override
    public boolean isChangeEnabled() {
        return changeEnabled;
    }

    public void setChangeEnabled(boolean changeEnabled) {
        this.changeEnabled = changeEnabled;
    }

    @Override
    public boolean isChangeSupported() {
        return changeSupported;
    }

    @Override
    public void setUseCardPinForAccessEnabled(boolean useCardPinForAccessEnabled) {
        this.useCardPinForAccessEnabled = useCardPinForAccessEnabled;
    }

    /**
     * Clears both the supported and the enabled flag of all five functions;
     * useCardPinForAccessEnabled is left as it is.
     */
    @Override
    public void disableAllPinFunctions() {
        this.initSupported = false;
        this.initEnabled = false;
        this.verifySupported = false;
        this.verifyEnabled = false;
        this.changeSupported = false;
        this.changeEnabled = false;
        this.setSupported = false;
        this.setEnabled = false;
        this.unblockSupported = false;
        this.unblockEnabled = false;
    }

    /**
     * The GovCSAccessor is built from getCS() before getInfo() is evaluated as an argument, so the
     * info cache is filled first.
     */
    @Override
    public int getRetries(CardChannel channel) throws InvalidCardChannelException, CardTerminalException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException, PinDeactivatedException {
        if (useCardPinForAccessEnabled) {
            return new GovCSAccessor(getCS()).getRetryCount(channel, this);
        } else {
            return new GovCSAccessor(getCS()).getRetryCount(channel, getInfo());
        }
    }
        
}
