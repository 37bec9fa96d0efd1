/*
 * Models one PIN object on a card and forwards its operations (verify, change, init, retry count,
 * initialization state) to the card service from the base class. Key IDs given at construction are
 * turned lazily into key objects, and from those into certificate infos; getCS triggers that
 * lookup so that later calls to getInfo see the filled array. Most card operations are keyed by
 * the first info that has an X.509 certificate, while change and isInitialized use the first info.
 * A flag chooses whether retries and initialization state are asked for the PIN itself or for that
 * info. Capability flags are plain switches that this class only stores.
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

public class CardPinImpl extends AbstractCardObject<FileEntry, DIDInfoType>
        implements CardPin {

    /**
     * When true, getRetries and isInitialized pass this PIN object to the card service; when false
     * they pass a certificate info instead.
     */
    private boolean useCardPinForAccessEnabled = false;

    /**
     * Each supported/enabled pair starts true; disableAllPinFunctions turns all ten off, and
     * changeSupported has no setter of its own.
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
     * The three caches below are filled in order: keyIDs at construction, keys from keyIDs, then
     * infos from keys; disposal clears all three.
     */
    private OCFCertificateInfo[] infos = null;
    private CardKey[] keys = null;
    private long[] keyIDs = null;

    /**
     * Marker that disposeInt writes into pinID.
     */
    private static final byte NO_PINID = -1;
    private byte pinID = NO_PINID;

    public CardPinImpl(String name, long id, FileEntry innerObject,
            long cardID, long parentApplicationID, long terminalID, int slotID,
            GovCS cs, CardRegistry cardRegistry) {
        // Shorthand constructors fill in the PIN type and NO_LOCK where they are not given.
        this(NO_LOCK, name, id, CardPin.CardPinTypeEnum.PIN.getType(), innerObject, cardID,
                parentApplicationID, terminalID, slotID, cs, cardRegistry);
    }

    public CardPinImpl(Object lock, String name, long id, FileEntry innerObject,
            long cardID, long parentApplicationID, long terminalID, int slotID,
            GovCS cs, CardRegistry cardRegistry) {
        this(lock, name, id, CardPin.CardPinTypeEnum.PIN.getType(), innerObject, cardID,
                parentApplicationID, terminalID, slotID, cs, cardRegistry);
    }

    public CardPinImpl(String name, long id, Type type, 
            FileEntry innerObject, long cardID, long parentApplicationID,
            long terminalID, int slotID, GovCS cs,
            CardRegistry cardRegistry) {
        this(NO_LOCK, name, id, type, innerObject, cardID, parentApplicationID,
                terminalID, slotID, cs, cardRegistry);
    }

    public CardPinImpl(Object disposeLock, String name, long id, Type type,
            FileEntry innerObject, long cardID, long parentApplicationID,
            long terminalID, int slotID, GovCS cs,
            CardRegistry cardRegistry) {
        // With no PIN or key given, pinID becomes -127 and the key ID list holds the single entry
        // -1.
        this(disposeLock, name, id, type, innerObject, cardID,
                parentApplicationID, terminalID, slotID, cs, cardRegistry,
                (byte) -127, -1L);
    }

    public CardPinImpl(Object disposeLock, String name, long id, Type type, 
            FileEntry innerObject, long cardID, long parentApplicationID,
            long terminalID, int slotID, GovCS cs,
            CardRegistry cardRegistry, byte pinID, long keyID) {
        // A single key ID is wrapped in a one-element array, so getKeys builds exactly one key
        // slot.
        this(disposeLock, name, id, type, innerObject, cardID,
                parentApplicationID, terminalID, slotID, cs, cardRegistry, 
                pinID, new long[]{keyID});
    }

    public CardPinImpl(Object disposeLock, String name, long id, Type type, 
            FileEntry innerObject, long cardID, long parentApplicationID,
            long terminalID, int slotID, GovCS cs,
            CardRegistry cardRegistry, byte pinID, long[] keyIDs) {
        // keyIDs is stored as passed, so a null array leaves getKeys and getInfos returning null.
        super(disposeLock, name, id, type, innerObject, cardID,
                parentApplicationID, terminalID, slotID, cs, cardRegistry);
        this.pinID = pinID;
        this.keyIDs = keyIDs;
    }

    @Override
    public OCFCertificateInfo[] getInfos() {
        // Locks on this so that concurrent callers build the infos array only once; getKeys takes
        // the same lock again, which Java allows.
        synchronized (this) {
            if (super.isDisposed()) {
                return null;
            }
            // A null result from getKeys leaves infos null, so the build is tried again on the
            // next call.
            if (this.infos == null) {
                final CardKey[] keys = this.getKeys();
                if (keys != null) {
                    this.infos = new OCFCertificateInfo[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        // A null key leaves a null slot at the same index, which keeps infos
                        // aligned with keyIDs.
                        if (keys[i] != null) {
                            this.infos[i] = keys[i].getInfo();
                        }
                    }
                }
            }
            return this.infos;
        }
    }

    @Override
    public CardKey[] getKeys() {
        synchronized (this) {
            if (super.isDisposed()) {
                return null;
            }
            // Built once; each slot holds whatever getKeyByID returns for that ID with the second
            // argument 1.
            if (this.keys == null && this.keyIDs != null) {
                this.keys = new CardKey[this.keyIDs.length];
                for (int i = 0; i < this.keyIDs.length; i++) {
                    this.keys[i] = super.getCard().getKeyByID(
                            this.keyIDs[i], 1);
                }
            }
            return this.keys;
        }
    }

    @Override
    public PinEncoder getEncoder() {
        GovCS cs = this.getCS();
        if (cs == null) {
            return null;
        }
        // getCS has already run getInfos, so getInfo reads the filled cache here; if no info has a
        // certificate, null is passed to the service.
        return cs.getPinEncoder(this.getInfo());
    }

    @Override
    public int getMaximumLength() {
        GovCS cs = this.getCS();
        if (cs == null) {
            return -1;
        }
        return cs.getMaxPINLength(this.getInfo());
    }

    /**
     * Reads the field into a local without the lock, so it works on one snapshot even if dispose
     * clears the field meanwhile. For infos [null, infoWithoutCert, infoWithCert], it returns the
     * third entry; if none has a certificate, it returns null.
     */
    private OCFCertificateInfo getInfo() {
        OCFCertificateInfo result = null;
        OCFCertificateInfo[] infos = this.infos;
        if (infos != null) {
            for (int i = 0; i < infos.length; i++) {
                if (infos[i] != null
                        && infos[i].getX509Certificate() != null) {
                    result = infos[i];
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public int getMinimumLength() {
        GovCS cs = this.getCS();
        if (cs == null) {
            return -1;
        }
        return cs.getMinPINLength(this.getInfo());
    }

    @Override
    public Byte getPadByte() {
        GovCS cs = this.getCS();
        if (cs == null) {
            return null;
        }
        byte b = cs.getPasswordBlockFiller(this.getInfo());
        // A filler byte of 0 means no pad byte, so callers get null instead of Byte 0.
        return b != 0 ? Byte.valueOf(b) : null;
    }

    @Override
    public int getPinType() {
        return super.getTypeValue();
    }

    @Override
    public int getPaddingLength() {
        GovCS cs = this.getCS();
        if (cs == null) {
            // Returns 0 when no card service is available, unlike the length getters, which return
            // -1.
            return 0;
        }
        return cs.getPasswordBlockLength(this.getInfo());
    }

    @Override
    public boolean isPadded() {
        GovCS cs = this.getCS();
        if (cs == null) {
            return false;
        }
        int pbl = cs.getPasswordBlockLength(this.getInfo());
        // The service reports -1 when there is no password block, so any other length, 0 included,
        // counts as padded.
        return pbl != -1;
   }

   @Override
    protected boolean disposeInt() {
        // Returns false on a second call, so the caches are cleared only once; after disposal
        // getInfos and getKeys return null through the isDisposed check.
        synchronized (this) {
            if (super.isDisposed()) {
                return false;
            }
            this.pinID = NO_PINID;
            this.infos = null;
            this.keys = null;
            this.keyIDs = null;
            return true;
        }
    }

    @Override
    public byte getPinID() {
        return this.pinID;
    }

    @Override
    public boolean reset() {
        GovCS cs = this.getCS();
        if (cs == null) {
            return false;
        }
        // True only means that a service was found and reset was asked of it.
        cs.reset();
        return true;
    }

    @Override
    public boolean unblock(char[] challenge, char[] newPIN) {
        return false;
    }

    @Override
    public boolean verify(char[] pin) throws ResponseCodeException,
            WrongPinException, RetryCounterExpiredException,
            NotYetInitializedException, CardTerminalException, OperationCancelledException {
        GovCS cs = getCS();
        if(cs == null) {
            return false;
        }
        // Failure is signalled by the exceptions from verifyPassword, not by the return value;
        // false only means that no card service is available.
        cs.verifyPassword(getInfo(), pin);
        return true;
    }

    @Override
    public int getRetries() throws NotYetInitializedException,
            RetryCounterExpiredException, PinDeactivatedException {
        GovCS cs = getCS();
        if(cs == null) {
            return -1;
        }
        // With the flag set, the service gets this PIN; otherwise it gets the certificate-backed
        // info, with true as the extra argument.
        if (this.useCardPinForAccessEnabled) {
            return cs.getRetryCount(this);
        } else {
            return cs.getRetryCount(this.getInfo(), true);
        }
    }

    @Override
    public boolean isInitialized() throws CardTerminalException, ResponseCodeException {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }
        if (this.useCardPinForAccessEnabled) {
            return cs.isInitialized(this);
        } else {
            // Uses the first info even if it has no certificate, unlike getInfo; with null or
            // empty infos the result is false without asking the card.
            OCFCertificateInfo[] infos = this.infos;
            return isInfoPresent(infos)
                    ? cs.isKeyInitialized(infos[0], true) 
                    : Boolean.FALSE;
        }     
    }

    @Override
    public boolean isInitialized(CardChannel channel) 
            throws CardTerminalException, ResponseCodeException, 
            InvalidCardChannelException, RetryCounterExpiredException {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }
        if (this.useCardPinForAccessEnabled) {
            // Same choice as the method above, but the query runs over the caller's channel
            // through a GovCSAccessor wrapping the service.
            return new GovCSAccessor(cs).isInitialized(channel, this);
        } else {
            OCFCertificateInfo[] infos = this.infos;
            return isInfoPresent(infos)
                    ? new GovCSAccessor(cs).isKeyInitialized(channel, infos[0]) 
                    : Boolean.FALSE;
        }
    }
    
    /**
     * True for any non-empty array, even when every slot is null.
     */
    private static boolean isInfoPresent(OCFCertificateInfo[] infos) {
        return infos != null && infos.length > 0;
    }

    @Override
    public boolean change(char[] pin, char[] newPIN) throws WrongPinException,
            RetryCounterExpiredException, ResponseCodeException,
            WrongConfirmedNewPinException, NotYetInitializedException,
            OperationCancelledException, PinDeactivatedException {
        GovCS cs = getCS();
        if(cs == null) {
            return false;
        }
        OCFCertificateInfo[] infos = this.infos;
        // Success means the card returned the ISO 7816 status word 0x9000; any other code gives
        // false. With no infos, null is passed as the info.
        return cs.changePassword(isInfoPresent(infos) ? infos[0] : null, pin, newPIN) == 0x9000;
    }

    private GovCS getCS() {
        // Calls getInfos as a side effect, so every public method that starts with getCS has infos
        // filled before it calls getInfo.
        GovCS cs = super.getCardService();
        if (this.infos == null) {
            this.getInfos();
        }
        if (this.infos != null && this.infos.length == 0) {
        }
        return cs;
    }

    @Override
    public boolean init(char[] pin, char[] newPIN) throws WrongPinException,
            RetryCounterExpiredException, ResponseCodeException,
            WrongConfirmedNewPinException, NotYetInitializedException,
            OperationCancelledException, PinDeactivatedException {
        GovCS cs = getCS();
        if (cs == null) {
            return false;
        }
        // Uses the certificate-backed info from getInfo, unlike change, which takes the first
        // info; true only when the status word is 0x9000.
        return cs.initPassword(this.getInfo(), pin, newPIN) == 0x9000;
    }

    @Override
    public boolean isInitSupported() {
        return this.initSupported;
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
        return this.unblockSupported;
    }

    public void setUnblockSupported(boolean unblockSupported) {
        this.unblockSupported = unblockSupported;
    }

    @Override
    public boolean isUnblockEnabled() {
        return this.unblockEnabled;
    }

    public void setUnblockEnabled(boolean unblockEnabled) {
        this.unblockEnabled = unblockEnabled;
    }

    @Override
    public boolean isSetSupported() {
        return this.setSupported;
    }

    public void setSetSupported(boolean setSupported) {
        this.setSupported = setSupported;
    }

    @Override
    public boolean isSetEnabled() {
        return this.setEnabled;
    }

    public void setSetEnabled(boolean setEnabled) {
        this.setEnabled = setEnabled;
    }

    @Override
    public boolean isVerifySupported() {
        return this.verifySupported;
    }

    public void setVerifySupported(boolean verifySupported) {
        this.verifySupported = verifySupported;
    }

    @Override
    public boolean isVerifyEnabled() {
        return this.verifyEnabled;
    }

    public void setVerifyEnabled(boolean verifyEnabled) {
        this.verifyEnabled = verifyEnabled;
    }

    @Override
    public boolean useCardPinForAccess() {
        return this.useCardPinForAccessEnabled;
    }

    @Override
    public boolean isChangeEnabled() {
        return this.changeEnabled;
    }

    public void setChangeEnabled(boolean changeEnabled) {
        this.changeEnabled = changeEnabled;
    }

    @Override
    public boolean isChangeSupported() {
        return this.changeSupported;
    }

    @Override
    public void setUseCardPinForAccessEnabled(boolean useCardPinForAccessEnabled) {
        this.useCardPinForAccessEnabled = useCardPinForAccessEnabled;
    }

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

    @Override
    public int getRetries(CardChannel channel) 
            throws InvalidCardChannelException, CardTerminalException, 
                RetryCounterExpiredException, NotYetInitializedException, 
                ResponseCodeException, PinDeactivatedException {
        // Unlike getRetries(), this overload does not check for a null service; it builds the
        // accessor straight from getCS and runs the query over the given channel.
        if (this.useCardPinForAccessEnabled) {
            return new GovCSAccessor(getCS()).getRetryCount(channel, this);
        } else {
            return new GovCSAccessor(getCS()).getRetryCount(channel, this.getInfo());
        }
    }
}
