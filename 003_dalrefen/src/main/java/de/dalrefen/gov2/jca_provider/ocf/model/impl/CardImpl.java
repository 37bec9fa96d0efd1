/*
 * Models one smart card whose lookups, enumerations, puts and removals are forwarded to a single
 * root CardApplication held in the application field. A card built from a CardTerminalEvent gets
 * an inner placeholder application named "noname" with ID -1. The placeholder holds nothing and
 * ignores changes, while the other constructors wrap an application supplied by the caller. The
 * placeholder routes its lock and disposal calls back to the card, so it has no lifecycle of its
 * own. The card itself adds a key store created on demand, key aliases taken from certificates,
 * serial-number getters with fallback values, and a separately stored card info.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.common.Filter;
import de.dalrefen.gov2.jca_provider.OCFCertificateBag;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.AbstractCardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.CardRegistry;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.TypeConstants;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;

import iso.std.iso_iec._24727.tech.schema.CardApplicationType;
import iso.std.iso_iec._24727.tech.schema.CardInfoType;

import java.lang.reflect.Array;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;

public class CardImpl extends AbstractCardObject<SmartCard, CardApplicationType> implements Card {
    
    /**
     * The root application that every forwarding method below targets. Each constructor sets it:
     * the event constructor to the inner placeholder, the others to the caller's application. That
     * application must not be null, because its ID is read before this field is assigned.
     */
    private CardApplication application = null;
    
    /**
     * Holds the key store once getKeyStore has created it. It stays null until initKS succeeds,
     * and the placeholder application reads this field directly without triggering that creation.
     */
    private KeyStore keyStore = null;
    
    /**
     * Card info that only setCif writes. No constructor sets it, so getCif returns null until
     * then. It is kept apart from the root application's cif node.
     */
    private CardInfoType cif = null;
    /**
     * One shared empty CardApplicationType, returned by every placeholder application's
     * getCifNode. The placeholder's setCifNode discards its argument, so getCifNode keeps
     * returning this instance.
     */
    public static final CardApplicationType DUMMY_CIF_TYPE = new CardApplicationType();

    /**
     * Shared empty results handed out by the placeholder application. The collections are wrapped
     * unmodifiable, so a caller that tries to add to them gets UnsupportedOperationException
     * instead of altering a result that every event-built card returns. The zero-length arrays
     * have no elements to change.
     */
    private static final OCFCertificateInfo[] EMPTY_ARRAY_OCF_CERTIFICATE_INFO = new OCFCertificateInfo[0];
    private static final String[] EMPTY_ARRAY_STRING = new String[0];
    private static final Set<String> EMPTY_SET_STRING = Collections.unmodifiableSet(new HashSet<String>());
    private static final List<String> EMPTY_LIST_STRING = Collections.unmodifiableList(new ArrayList<String>());
    private static final long[] EMPTY_ARRAY_PRIMITIVE_LONG = new long[0];
    private static final Long[] EMPTY_ARRAY_LONG = new Long[0];
    /**
     * Each object kind has its own typed empty map, set or array constant, so each typed
     * placeholder getter returns a value of exactly its declared type without casts.
     */
    private static final Map<Long, CardObject> EMPTY_MAP_ID_CARD_OBJECT_MAP = Collections.unmodifiableMap(new HashMap<Long, CardObject>());
    private static final Map<Long, CardApplication> EMPTY_MAP_ID_CARD_APPLICATION = Collections.unmodifiableMap(new HashMap<Long, CardApplication>());
    private static final Map<Long, CardFile> EMPTY_MAP_ID_CARD_FILE = Collections.unmodifiableMap(new HashMap<Long, CardFile>());
    private static final Map<Long, CardPin> EMPTY_MAP_ID_CARD_PIN = Collections.unmodifiableMap(new HashMap<Long, CardPin>());
    private static final Map<Long, CardKey> EMPTY_MAP_ID_CARD_KEY = Collections.unmodifiableMap(new HashMap<Long, CardKey>());
    private static final Map<String, CardObject> EMPTY_MAP_NAME_CARD_OBJECT_MAP = Collections.unmodifiableMap(new HashMap<String, CardObject>());
    private static final Map<String, CardApplication> EMPTY_MAP_NAME_CARD_APPLICATION = Collections.unmodifiableMap(new HashMap<String, CardApplication>());
    private static final Map<String, CardFile> EMPTY_MAP_NAME_CARD_FILE = Collections.unmodifiableMap(new HashMap<String, CardFile>());
    private static final Map<String, CardPin> EMPTY_MAP_NAME_CARD_PIN = Collections.unmodifiableMap(new HashMap<String, CardPin>());
    private static final Map<String, CardKey> EMPTY_MAP_NAME_CARD_KEY = Collections.unmodifiableMap(new HashMap<String, CardKey>());
    private static final Set<Long> EMPTY_SET_LONG = Collections.unmodifiableSet(new HashSet<Long>());
    private static final CardObject[] EMPTY_ARRAY_CARD_OBJECT = new CardObject[0];
    private static final Set<CardObject> EMPTY_SET_CARD_OBJECT = Collections.unmodifiableSet(new HashSet<CardObject>());
    private static final CardApplication[] EMPTY_ARRAY_CARD_APPLICATION = new CardApplication[0];
    private static final Set<CardApplication> EMPTY_SET_CARD_APPLICATION = Collections.unmodifiableSet(new HashSet<CardApplication>());
    private static final CardFile[] EMPTY_ARRAY_CARD_FILE = new CardFile[0];
    private static final Set<CardFile> EMPTY_SET_CARD_FILE = Collections.unmodifiableSet(new HashSet<CardFile>());
    private static final CardPin[] EMPTY_ARRAY_CARD_PIN = new CardPin[0];
    private static final Set<CardPin> EMPTY_SET_CARD_PIN = Collections.unmodifiableSet(new HashSet<CardPin>());
    private static final CardKey[] EMPTY_ARRAY_CARD_KEY = new CardKey[0];
    private static final Set<CardKey> EMPTY_SET_CARD_KEY = Collections.unmodifiableSet(new HashSet<CardKey>());

    /**
     * fuer OCDs mit CTEvent
     */
    public CardImpl(final CardTerminalEvent ctEvent) {
        // The card is named after terminal and slot: a terminal named "Reader" with slot 1 gives
        // "Reader-1". The second, fifth and sixth arguments are -1, and type, smart card, card
        // service and registry are null. The terminal ID is looked up in the
        // CardObjectRegistryImpl singleton for the event's CardTerminal.
        super(
                ctEvent.getCardTerminal().getName() + "-" + ctEvent.getSlotID(),
                -1,
                null,
                null,
                -1,
                -1,
                CardObjectRegistryImpl.getInstance().getTerminal(ctEvent.getCardTerminal()).getID(),
                ctEvent.getSlotID(),
                null,
                null
        );

        // Placeholder root application for a card known only through a terminal event. It reports
        // ID -1, name "noname", type NO_TYPE and no smart card. It returns null from every
        // single-object lookup and empty results from every enumeration, and it ignores every put
        // and remove. As a result, the card's forwarding methods behave as if the card held
        // nothing.
        application = new CardApplication() {
            
            // A parent application ID of -1 and a null parent mark the placeholder as having no
            // parent application.
            public long getParentApplicationID() {
                return -1;
            }
            
            public CardApplication getParentApplication() {
                return null;
            }
            
            public long getCardID() {
                // Card ID -1 matches the -1 IDs the card handed to its base class.
                return -1;
            }
            
            public long getTerminalID() {
                // Reads the terminal ID that the card passed to its base class, which is the
                // registry terminal's ID taken in the constructor.
                return CardImpl.super.getTerminalID();
            }
            
            public int getSlotID() {
                // The slot comes straight from the captured event, the same value that was given
                // to the card's base class.
                return ctEvent.getSlotID();
            }
            
            public Card getCard() {
                // Points back to the enclosing card, while getCardID and getSmartCard report -1
                // and null.
                return CardImpl.this;
            }
            
            public SmartCard getSmartCard() {
                // No SmartCard, consistent with the null passed to the card's base class.
                return null;
            }
            
            public Terminal getTerminal() {
                return CardImpl.super.getTerminal();
            }
            
            public CardApplicationType getCifNode() {
                return DUMMY_CIF_TYPE;
            }
            
            public void setCifNode(CardApplicationType cifNode) {
                // do nothing
            }
            
            public CardTerminal getCardTerminal() {
                // Resolved through this placeholder's getTerminal, which asks the card's base
                // class for its terminal object.
                return getTerminal().getCardTerminal();
            }
            
            public boolean isLock(Object lock) {
                // Lock checks, lock changes, disposal and lock initialisation all go to the card,
                // so the placeholder keeps no lock or disposal state of its own.
                return CardImpl.this.isLock(lock);
            }
            
            public boolean changeLock(Object oldLock, Object newLock) throws IllegalStateException, IllegalArgumentException {
                return CardImpl.this.changeLock(oldLock, newLock);
            }
            
            public boolean dispose(Object lock) throws IllegalStateException {
                return CardImpl.this.dispose(lock);
            }
            
            public boolean isDisposed() {
                return CardImpl.this.isDisposed();
            }
            
            public void initLock(Object lock) {
                CardImpl.this.initLock(lock);
            }
            
            public String toString(String indent) {
                // Returns the inherited toString() of this anonymous object and ignores indent.
                // The card's toString(prefix) forwards here.
                return super.toString();
            }
            
            public String getName() {
                // Fixed name here and fixed ID -1 below. The card's getApplicationByName("noname")
                // and getApplicationByID(-1) match these values and return the placeholder itself
                // instead of delegating.
                return "noname";
            }
            
            // The name, ID and type setters are no-ops, so these values cannot change after
            // construction.
            public void initName(String name) {
                // do nothing
            }
            
            public long getID() {
                return -1;
            }
            
            public void initID(long id) {
                // do nothing
            }
            
            public Type getType() {
                // NO_TYPE, with a type value of 0 and typed type BIT. getTypeValue returns the
                // literal 0 rather than asking the Type.
                return TypeConstants.NO_TYPE;
            }
            
            public int getTypeValue() {
                return 0;
            }
            
            public void initType(Type type) {
                // do nothing
            }
            
            public TypedType.TypedTypeEnum getTypedType() {
                return TypedType.TypedTypeEnum.BIT;
            }
            
            // Every single-object lookup below returns null, whatever the key, ID, name, class or
            // scope.
            public CardObject get(Object key, int scope) {
                return null;
            }
            
            public <T extends CardObject> T get(Class<T> clazz, Object key, int scope) {
                return null;
            }
            
            public CardApplication getApplication(Object key, int scope) {
                // The card's getApplication falls back here after its own root check. On an
                // event-built card, any key that is not -1 or "noname" therefore yields null.
                return null;
            }
            
            public CardPin getPin(Object key, int scope) {
                return null;
            }
            
            public CardFile getFile(Object key, int scope) {
                return null;
            }
            
            public CardKey getKey(Object key, int scope) {
                return null;
            }
            
            public CardObject getByID(long id, int scope) {
                // Card lookups by ID or by name, of any object type, also end here and yield null.
                return null;
            }
            
            public <T extends CardObject> T getByID(Class<T> clazz, long id, int scope) {
                return null;
            }
            
            public CardApplication getApplicationByID(long id, int scope) {
                return null;
            }
            
            public CardPin getPinByID(long id, int scope) {
                return null;
            }
            
            public CardFile getFileByID(long id, int scope) {
                return null;
            }
            
            public CardKey getKeyByID(long id, int scope) {
                return null;
            }
            
            public CardObject getByName(String name, int scope) {
                return null;
            }
            
            public <T extends CardObject> T getByName(Class<T> clazz, String name, int scope) {
                return null;
            }
            
            public CardApplication getApplicationByName(String name, int scope) {
                return null;
            }
            
            public CardPin getPinByName(String name, int scope) {
                return null;
            }
            
            public CardFile getFileByName(String name, int scope) {
                return null;
            }
            
            public CardKey getKeyByName(String name, int scope) {
                return null;
            }
            
            public Map<Long, CardObject> getIDMap(int scope) {
                // The untyped and kind-specific maps, sets and collections are the shared
                // unmodifiable constants.
                return EMPTY_MAP_ID_CARD_OBJECT_MAP;
            }
            
            public <T extends CardObject> Map<Long, T> getIDMap(Class<T> clazz, int scope) {
                // Unlike the typed constants, the class-typed variants return a fresh, mutable,
                // empty HashMap on each call. Additions made by one caller therefore stay in that
                // caller's map.
                return new HashMap<>();
            }
            
            public Map<Long, CardApplication> getApplicationIDMap(int scope) {
                return EMPTY_MAP_ID_CARD_APPLICATION;
            }
            
            public Map<Long, CardPin> getPinIDMap(int scope) {
                return EMPTY_MAP_ID_CARD_PIN;
            }
            
            public Map<Long, CardFile> getFileIDMap(int scope) {
                return EMPTY_MAP_ID_CARD_FILE;
            }
            
            public Map<Long, CardKey> getKeyIDMap(int scope) {
                return EMPTY_MAP_ID_CARD_KEY;
            }
            
            public Map<String, CardObject> getNameMap(int scope) {
                return EMPTY_MAP_NAME_CARD_OBJECT_MAP;
            }
            
            public <T extends CardObject> Map<String, T> getNameMap(Class<T> clazz, int scope) {
                return new HashMap<>();
            }
            
            public Map<String, CardApplication> getApplicationNameMap(int scope) {
                return EMPTY_MAP_NAME_CARD_APPLICATION;
            }
            
            public Map<String, CardPin> getPinNameMap(int scope) {
                return EMPTY_MAP_NAME_CARD_PIN;
            }
            
            public Map<String, CardFile> getFileNameMap(int scope) {
                return EMPTY_MAP_NAME_CARD_FILE;
            }
            
            public Map<String, CardKey> getKeyNameMap(int scope) {
                return EMPTY_MAP_NAME_CARD_KEY;
            }
            
            // Every put and remove below is a no-op. This keeps the placeholder permanently empty,
            // so the card's forwarding mutators have no effect on an event-built card.
            public void put(Object object) {
                // do nothing
            }
            
            public void put(CardObject cardObject) {
                // do nothing
            }
            
            public <T extends CardObject> void put(Class<T> clazz, T cardObject) {
                // do nothing
            }
            
            public void putApplication(CardApplication application) {
                // do nothing
            }
            
            public void putPin(CardPin pin) {
                // do nothing
            }
            
            public void putFile(CardFile file) {
                // do nothing
            }
            
            public void putKey(CardKey key) {
                // do nothing
            }
            
            public void remove(Object object, int scope) {
                // do nothing
            }
            
            public void remove(CardObject cardObject, int scope) {
                // do nothing
            }
            
            public <T extends CardObject> void remove(Class<T> clazz, T cardObject, int scope) {
                // do nothing
            }
            
            public void removeApplication(Object key, int scope) {
                // do nothing
            }
            
            public void removePin(Object key, int scope) {
                // do nothing
            }
            
            public void removeFile(Object key, int scope) {
                // do nothing
            }
            
            public void removeKey(Object key, int scope) {
                // do nothing
            }
            
            public void removeApplication(CardApplication application, int scope) {
                // do nothing
            }
            
            public void removePin(CardPin pin, int scope) {
                // do nothing
            }
            
            public void removeFile(CardFile file, int scope) {
                // do nothing
            }
            
            public void removeKey(CardKey key, int scope) {
                // do nothing
            }
            
            public void removeByID(long id, int scope) {
                // do nothing
            }
            
            public <T extends CardObject> void removeByID(Class<T> clazz, long id, int scope) {
                // do nothing
            }
            
            public void removeApplicationByID(long id, int scope) {
                // do nothing
            }
            
            public void removePinByID(long id, int scope) {
                // do nothing
            }
            
            public void removeFileByID(long id, int scope) {
                // do nothing
            }
            
            public void removeKeyByID(long id, int scope) {
                // do nothing
            }
            
            public void removeByName(String name, int scope) {
                // do nothing
            }
            
            public <T extends CardObject> void removeByName(Class<T> clazz, String name, int scope) {
                // do nothing
            }
            
            public void removeApplicationByName(String name, int scope) {
                // do nothing
            }
            
            public void removePinByName(String name, int scope) {
                // do nothing
            }
            
            public void removeFileByName(String name, int scope) {
                // do nothing
            }
            
            public void removeKeyByName(String name, int scope) {
                // do nothing
            }
            
            public Set<Long> getIDSet(int scope) {
                // The ID sets and name sets each share one constant, regardless of object kind or
                // class argument.
                return EMPTY_SET_LONG;
            }
            
            public <T extends CardObject> Set<Long> getIDSet(Class<T> clazz, int scope) {
                return EMPTY_SET_LONG;
            }
            
            public Set<Long> getApplicationIDSet(int scope) {
                return EMPTY_SET_LONG;
            }
            
            public Set<Long> getPinIDSet(int scope) {
                return EMPTY_SET_LONG;
            }
            
            public Set<Long> getFileIDSet(int scope) {
                return EMPTY_SET_LONG;
            }
            
            public Set<Long> getKeyIDSet(int scope) {
                return EMPTY_SET_LONG;
            }
            
            public Set<String> getNameSet(int scope) {
                return EMPTY_SET_STRING;
            }
            
            public <T extends CardObject> Set<String> getNameSet(Class<T> clazz, int scope) {
                return EMPTY_SET_STRING;
            }
            
            public Set<String> getApplicationNameSet(int scope) {
                return EMPTY_SET_STRING;
            }
            
            public Set<String> getPinNameSet(int scope) {
                return EMPTY_SET_STRING;
            }
            
            public Set<String> getFileNameSet(int scope) {
                return EMPTY_SET_STRING;
            }
            
            public Set<String> getKeyNameSet(int scope) {
                return EMPTY_SET_STRING;
            }
            
            public Collection<CardObject> getObjectCollection(int scope) {
                return EMPTY_SET_CARD_OBJECT;
            }
            
            public <T extends CardObject> Collection<T> getObjectCollection(Class<T> clazz, int scope) {
                // A fresh mutable HashSet on each call, like the class-typed maps.
                return new HashSet<>();
            }
            
            public Collection<CardApplication> getApplicationCollection(int scope) {
                return EMPTY_SET_CARD_APPLICATION;
            }
            
            public Collection<CardPin> getPinCollection(int scope) {
                return EMPTY_SET_CARD_PIN;
            }
            
            public Collection<CardFile> getFileCollection(int scope) {
                return EMPTY_SET_CARD_FILE;
            }
            
            public Collection<CardKey> getKeyCollection(int scope) {
                return EMPTY_SET_CARD_KEY;
            }
            
            public long[] getIDs(int scope) {
                // The primitive ID arrays, boxed ID arrays and name arrays are shared zero-length
                // constants for every kind and class.
                return EMPTY_ARRAY_PRIMITIVE_LONG;
            }
            
            public <T extends CardObject> long[] getIDs(Class<T> clazz, int scope) {
                return EMPTY_ARRAY_PRIMITIVE_LONG;
            }
            
            public long[] getApplicationIDs(int scope) {
                return EMPTY_ARRAY_PRIMITIVE_LONG;
            }
            
            public long[] getPinIDs(int scope) {
                return EMPTY_ARRAY_PRIMITIVE_LONG;
            }
            
            public long[] getFileIDs(int scope) {
                return EMPTY_ARRAY_PRIMITIVE_LONG;
            }
            
            public long[] getKeyIDs(int scope) {
                return EMPTY_ARRAY_PRIMITIVE_LONG;
            }
            
            public Long[] getIDsLong(int scope) {
                return EMPTY_ARRAY_LONG;
            }
            
            public <T extends CardObject> Long[] getIDsLong(Class<T> clazz, int scope) {
                return EMPTY_ARRAY_LONG;
            }
            
            public Long[] getApplicationIDsLong(int scope) {
                return EMPTY_ARRAY_LONG;
            }
            
            public Long[] getPinIDsLong(int scope) {
                return EMPTY_ARRAY_LONG;
            }
            
            public Long[] getFileIDsLong(int scope) {
                return EMPTY_ARRAY_LONG;
            }
            
            public Long[] getKeyIDsLong(int scope) {
                return EMPTY_ARRAY_LONG;
            }
            
            public String[] getNames(int scope) {
                return EMPTY_ARRAY_STRING;
            }
            
            public <T extends CardObject> String[] getNames(Class<T> clazz, int scope) {
                return EMPTY_ARRAY_STRING;
            }
            
            public String[] getApplicationNames(int scope) {
                return EMPTY_ARRAY_STRING;
            }
            
            public String[] getPinNames(int scope) {
                return EMPTY_ARRAY_STRING;
            }
            
            public String[] getFileNames(int scope) {
                return EMPTY_ARRAY_STRING;
            }
            
            public String[] getKeyNames(int scope) {
                return EMPTY_ARRAY_STRING;
            }
            
            public CardObject[] getObjects(int scope) {
                return EMPTY_ARRAY_CARD_OBJECT;
            }
            
            public <T extends CardObject> T[] getObjects(Class<T> clazz, int scope) {
                // Array.newInstance(clazz, 0) creates a zero-length array whose runtime component
                // type is clazz, so the unchecked cast to T[] holds at runtime. A null clazz
                // throws NullPointerException.
                return (T[]) Array.newInstance(clazz, 0);
            }
            
            public CardApplication[] getApplications(int scope) {
                return EMPTY_ARRAY_CARD_APPLICATION;
            }
            
            public CardPin[] getPins(int scope) {
                return EMPTY_ARRAY_CARD_PIN;
            }
            
            public CardFile[] getFiles(int scope) {
                return EMPTY_ARRAY_CARD_FILE;
            }
            
            public CardKey[] getKeys(int scope) {
                return EMPTY_ARRAY_CARD_KEY;
            }
            
            public Collection<CardObject> getObjectCollection(Filter<CardObject> filter, int scope) {
                // The filtered variants never call the filter and return the same empty results as
                // their unfiltered counterparts.
                return EMPTY_SET_CARD_OBJECT;
            }
            
            public <T extends CardObject> Collection<T> getObjectCollection(Class<T> clazz, Filter<T> filter, int scope) {
                return new HashSet<>();
            }
            
            public Collection<CardApplication> getApplicationCollection(Filter<CardApplication> filter, int scope) {
                return EMPTY_SET_CARD_APPLICATION;
            }
            
            public Collection<CardPin> getPinCollection(Filter<CardPin> filter, int scope) {
                return EMPTY_SET_CARD_PIN;
            }
            
            public Collection<CardFile> getFileCollection(Filter<CardFile> filter, int scope) {
                return EMPTY_SET_CARD_FILE;
            }
            
            public Collection<CardKey> getKeyCollection(Filter<CardKey> filter, int scope) {
                return EMPTY_SET_CARD_KEY;
            }
            
            public CardObject[] getObjects(Filter<CardObject> filter, int scope) {
                return EMPTY_ARRAY_CARD_OBJECT;
            }
            
            public <T extends CardObject> T[] getObjects(Class<T> clazz, Filter<T> filter, int scope) {
                return (T[]) Array.newInstance(clazz, 0);
            }
            
            public CardApplication[] getApplications(Filter<CardApplication> filter, int scope) {
                return EMPTY_ARRAY_CARD_APPLICATION;
            }
            
            public CardPin[] getPins(Filter<CardPin> filter, int scope) {
                return EMPTY_ARRAY_CARD_PIN;
            }
            
            public CardFile[] getFiles(Filter<CardFile> filter, int scope) {
                return EMPTY_ARRAY_CARD_FILE;
            }
            
            public CardKey[] getKeys(Filter<CardKey> filter, int scope) {
                return EMPTY_ARRAY_CARD_KEY;
            }
            
            public GovCS getCardService() {
                // The card service comes from the card, not from this placeholder.
                return CardImpl.this.getCardService();
            }
            
            public OCFCertificateInfo[] getAllCertificates() {
                // No certificates, so the card's getKeyNameList returns an empty list for an
                // event-built card.
                return EMPTY_ARRAY_OCF_CERTIFICATE_INFO;
            }
            
            public OCFCertificateInfo[] getCertificates() {
                return EMPTY_ARRAY_OCF_CERTIFICATE_INFO;
            }
            
            public boolean isRootApplication() {
                // Reports itself as a root application. The card's isRootApplication forwards
                // here.
                return true;
            }
            
            public KeyStore getKeyStore() {
                // Reads the card's field directly, so this returns null until the card's own
                // getKeyStore has created the store.
                return CardImpl.this.keyStore;
            }
            
            public List<String> getKeyNameList() {
                return EMPTY_LIST_STRING;
            }

            public FileEntry getFileEntry() {
                // No file entry. The card's getFileEntry forwards here and also returns null.
                return null;
            }
            
        };
        
    }
    
    public CardImpl(
            final String name,
            final long ID,
            final SmartCard smartCard,
            final CardApplication app,
            final long terminalID,
            final int slotID,
            GovCS cs,
            final CardRegistry cardRegistry
    ) {
        // Same as the full constructor, with the type fixed to the type of CardTypeEnum.UNKNOWN.
        this(name, ID, CardTypeEnum.UNKNOWN.getType(), smartCard, app, terminalID, slotID, cs, cardRegistry);
    }
    
    public CardImpl(
            final String name,
            final long ID,
            final Type type,
            final SmartCard smartCard,
            final CardApplication app,
            final long terminalID,
            final int slotID,
            GovCS cs,
            final CardRegistry cardRegistry
    ) {
        // The base class receives ID both as the object ID and as the fifth argument, and the
        // application's ID as the sixth. app.getID() runs before the field is set, so a null app
        // throws NullPointerException here.
        super(name, ID, type, smartCard, ID, app.getID(), terminalID, slotID, cs, cardRegistry);
        
        // Assigned only after super returns, so any base-class code that runs during construction
        // still sees this field as null.
        this.application = app;
    }
    
    /**
     * This lazily creates an "OCF" key store from the "OCF" provider. Any exception is swallowed.
     * If getInstance or load fails the field stays null and the next getKeyStore() call tries again.
     */
    private void initKS() {
        try {
            // Asks the provider registered as "OCF" for a key store of type "OCF". If that
            // provider is not installed, getInstance throws and the field stays null.
            KeyStore ks = KeyStore.getInstance("OCF", "OCF"); 
            // A KeyStore must be loaded before use. Passing a null stream and a null password
            // initialises it without reading any stored data.
            ks.load(null, null); 
            // The store is published only after both calls succeed, so callers never receive a
            // store that was created but not loaded.
            keyStore = ks;
        } catch (Exception e) {
            // do nothing
        }
    }
    ///////////////////////////////////////
    // getter

    @Override
    public <T extends CardObject> T get(Class<T> type, Object key, int scope) {
        // Generic lookups go straight to the root application, which decides what scope selects.
        return application.get(type, key, scope);
    }

    @Override
    public CardObject get(Object key, int scope) {
        // An untyped lookup by key is forwarded as is. Unlike getApplication, the card does not
        // first try to match the root itself.
        return application.get(key, scope);
    }

    @Override
    public OCFCertificateInfo[] getAllCertificates() {
        // All certificates come from the root application. getKeyNameList builds its result from
        // this method.
        return application.getAllCertificates();
    }

    @Override
    public CardApplication getApplication(Object key, int scope) {
        // Checks the root application itself before searching below it. Only a Long key compared
        // by value, or a String key equal to the root's name, matches the root. With a root ID of
        // 7, Long 7 returns the root, while Integer 7 is not a Long and is passed on to
        // application.getApplication.
        if (Long.class.isInstance(key) && application.getID() == ((Long) key).longValue()) {
            return application;
        } else if (String.class.isInstance(key) && application.getName().equals(key)) {
            return application;
        } else {
            return application.getApplication(key, scope);
        }
    }

    @Override
    public CardApplication getApplicationByID(long id, int scope) {
        // Tries a root match by ID first: on an event-built card, ID -1 returns the placeholder.
        // Otherwise the root searches its own applications.
        if (application.getID() == id) {
            return application;
        } else {
            return application.getApplicationByID(id, scope);
        }        
    }

    @Override
    public CardApplication getApplicationByName(String name, int scope) {
        // Tries a root match by name first. A null name never equals the root's name, so it is
        // passed on to the root's own lookup.
        if (application.getName().equals(name)) {
            return application;
        } else {
            return application.getApplicationByName(name, scope);
        }
    }

    @Override
    public Collection<CardApplication> getApplicationCollection(Filter<CardApplication> filter, int scope) {
        // Application collections and enumerations come only from the root's answer. Unlike
        // getApplication, the card adds no root check or entry of its own here.
        return application.getApplicationCollection(filter, scope);
    }

    @Override
    public Collection<CardApplication> getApplicationCollection(int scope) {
        return application.getApplicationCollection(scope);
    }

    @Override
    public Map<Long, CardApplication> getApplicationIDMap(int scope) {
        return application.getApplicationIDMap(scope);
    }

    @Override
    public long[] getApplicationIDs(int scope) {
        return application.getApplicationIDs(scope);
    }

    @Override
    public Set<Long> getApplicationIDSet(int scope) {
        return application.getApplicationIDSet(scope);
    }

    @Override
    public Long[] getApplicationIDsLong(int scope) {
        return application.getApplicationIDsLong(scope);
    }

    @Override
    public Map<String, CardApplication> getApplicationNameMap(int scope) {
        return application.getApplicationNameMap(scope);
    }

    @Override
    public String[] getApplicationNames(int scope) {
        return application.getApplicationNames(scope);
    }

    @Override
    public Set<String> getApplicationNameSet(int scope) {
        return application.getApplicationNameSet(scope);
    }

    @Override
    public CardApplication[] getApplications(Filter<CardApplication> filter, int scope) {
        return application.getApplications(filter, scope);
    }

    @Override
    public CardApplication[] getApplications(int scope) {
        return application.getApplications(scope);
    }

    @Override
    public <T extends CardObject> T getByID(Class<T> type, long id, int scope) {
        // ID and name lookups for any object type are forwarded unchanged, without the root checks
        // that the application lookups perform.
        return application.getByID(type, id, scope);
    }

    @Override
    public CardObject getByID(long id, int scope) {
        return application.getByID(id, scope);
    }

    @Override
    public <T extends CardObject> T getByName(Class<T> type, String name, int scope) {
        return application.getByName(type, name, scope);
    }

    @Override
    public CardObject getByName(String name, int scope) {
        return application.getByName(name, scope);
    }

     @Override
    public OCFCertificateInfo[] getCertificates() {
        return application.getCertificates();
    }

    @Override
    public CardFile getFile(Object key, int scope) {
        // File lookups and enumerations are forwarded one-to-one to the root application with the
        // same key, ID, name, filter and scope.
        return application.getFile(key, scope);
    }

    @Override
    public CardFile getFileByID(long id, int scope) {
        return application.getFileByID(id, scope);
    }

    @Override
    public CardFile getFileByName(String name, int scope) {
        return application.getFileByName(name, scope);
    }

    @Override
    public Collection<CardFile> getFileCollection(Filter<CardFile> filter, int scope) {
        return application.getFileCollection(filter, scope);
    }

    @Override
    public Collection<CardFile> getFileCollection(int scope) {
        return application.getFileCollection(scope);
    }

    @Override
    public Map<Long, CardFile> getFileIDMap(int scope) {
        return application.getFileIDMap(scope);
    }

    @Override
    public long[] getFileIDs(int scope) {
        return application.getFileIDs(scope);
    }

    @Override
    public Set<Long> getFileIDSet(int scope) {
        return application.getFileIDSet(scope);
    }

    @Override
    public Long[] getFileIDsLong(int scope) {
        return application.getFileIDsLong(scope);
    }

    @Override
    public Map<String, CardFile> getFileNameMap(int scope) {
        return application.getFileNameMap(scope);
    }

    @Override
    public String[] getFileNames(int scope) {
        return application.getFileNames(scope);
    }

    @Override
    public Set<String> getFileNameSet(int scope) {
        return application.getFileNameSet(scope);
    }

    @Override
    public CardFile[] getFiles(Filter<CardFile> filter, int scope) {
        return application.getFiles(filter, scope);
    }

    @Override
    public CardFile[] getFiles(int scope) {
        return application.getFiles(scope);
    }

    @Override
    public <T extends CardObject> Map<Long, T> getIDMap(Class<T> type, int scope) {
        // Class-typed and untyped ID and name views are forwarded. On an event-built card, the
        // class-typed ones return fresh mutable containers and the others return shared
        // unmodifiable constants.
        return application.getIDMap(type, scope);
    }

    @Override
    public Map<Long, CardObject> getIDMap(int scope) {
        return application.getIDMap(scope);
    }

    @Override
    public <T extends CardObject> long[] getIDs(Class<T> type, int scope) {
        return application.getIDs(type, scope);
    }

    @Override
    public long[] getIDs(int scope) {
        return application.getIDs(scope);
    }

    @Override
    public <T extends CardObject> Set<Long> getIDSet(Class<T> type, int scope) {
        return application.getIDSet(type, scope);
    }

    @Override
    public Set<Long> getIDSet(int scope) {
        return application.getIDSet(scope);
    }

    @Override
    public <T extends CardObject> Long[] getIDsLong(Class<T> type, int scope) {
        return application.getIDsLong(type, scope);
    }

    @Override
    public Long[] getIDsLong(int scope) {
        return application.getIDsLong(scope);
    }

    @Override
    public CardKey getKey(Object key, int scope) {
        // Key lookups and key views are forwarded to the root application unchanged.
        return application.getKey(key, scope);
    }

    @Override
    public CardKey getKeyByID(long id, int scope) {
        return application.getKeyByID(id, scope);
    }

    @Override
    public CardKey getKeyByName(String name, int scope) {
        return application.getKeyByName(name, scope);
    }

    @Override
    public Collection<CardKey> getKeyCollection(Filter<CardKey> filter, int scope) {
        return application.getKeyCollection(filter, scope);
    }

    @Override
    public Collection<CardKey> getKeyCollection(int scope) {
        return application.getKeyCollection(scope);
    }

    @Override
    public Map<Long, CardKey> getKeyIDMap(int scope) {
        return application.getKeyIDMap(scope);
    }

    @Override
    public long[] getKeyIDs(int scope) {
        return application.getKeyIDs(scope);
    }

    @Override
    public Set<Long> getKeyIDSet(int scope) {
        return application.getKeyIDSet(scope);
    }

    @Override
    public Long[] getKeyIDsLong(int scope) {
        return application.getKeyIDsLong(scope);
    }

    @Override
    public Map<String, CardKey> getKeyNameMap(int scope) {
        return application.getKeyNameMap(scope);
    }

    @Override
    public String[] getKeyNames(int scope) {
        return application.getKeyNames(scope);
    }

    @Override
    public Set<String> getKeyNameSet(int scope) {
        return application.getKeyNameSet(scope);
    }

    @Override
    public CardKey[] getKeys(Filter<CardKey> filter, int scope) {
        return application.getKeys(filter, scope);
    }

    @Override
    public CardKey[] getKeys(int scope) {
        return application.getKeys(scope);
    }

    @Override
    public <T extends CardObject> Map<String, T> getNameMap(Class<T> type, int scope) {
        return application.getNameMap(type, scope);
    }

    @Override
    public Map<String, CardObject> getNameMap(int scope) {
        return application.getNameMap(scope);
    }

    @Override
    public <T extends CardObject> String[] getNames(Class<T> type, int scope) {
        return application.getNames(type, scope);
    }

    @Override
    public String[] getNames(int scope) {
        return application.getNames(scope);
    }

    @Override
    public <T extends CardObject> Set<String> getNameSet(Class<T> type, int scope) {
        return application.getNameSet(type, scope);
    }

    @Override
    public Set<String> getNameSet(int scope) {
        return application.getNameSet(scope);
    }

    @Override
    public <T extends CardObject> Collection<T> getObjectCollection(Class<T> type, Filter<T> filter, int scope) {
        // Object collections and arrays are forwarded. On an event-built card, the class-typed
        // array has clazz as its runtime component type.
        return application.getObjectCollection( type, filter, scope);
    }

    @Override
    public <T extends CardObject> Collection<T> getObjectCollection(Class<T> type, int scope) {
        return application.getObjectCollection( type, scope);
    }

    @Override
    public Collection<CardObject> getObjectCollection(Filter<CardObject> filter, int scope) {
        return application.getObjectCollection(filter, scope);

    }

    @Override
    public Collection<CardObject> getObjectCollection(int scope) {
        return application.getObjectCollection(scope);

    }

    @Override
    public <T extends CardObject> T[] getObjects(Class<T> type, Filter<T> filter, int scope) {
        return application.getObjects( type, filter, scope);

    }

    @Override
    public <T extends CardObject> T[] getObjects(Class<T> type, int scope) {
        return application.getObjects( type, scope);

    }

    @Override
    public CardObject[] getObjects(Filter<CardObject> filter, int scope) {
        return application.getObjects(filter, scope);

    }

    @Override
    public CardObject[] getObjects(int scope) {
        return application.getObjects(scope);

    }

    @Override
    public CardPin getPin(Object key, int scope) {
        // PIN lookups and PIN views are forwarded to the root application unchanged.
        return application.getPin(key, scope);
    }

    @Override
    public CardPin getPinByID(long id, int scope) {
        return application.getPinByID(id, scope);
    }

    @Override
    public CardPin getPinByName(String name, int scope) {
        return application.getPinByName(name, scope);
    }

    @Override
    public Collection<CardPin> getPinCollection(Filter<CardPin> filter, int scope) {
        return application.getPinCollection(filter, scope);
    }

    @Override
    public Collection<CardPin> getPinCollection(int scope) {
        return application.getPinCollection(scope);
    }

    @Override
    public Map<Long, CardPin> getPinIDMap(int scope) {
        return application.getPinIDMap(scope);
    }

    @Override
    public long[] getPinIDs(int scope) {
        return application.getPinIDs(scope);
    }

    @Override
    public Set<Long> getPinIDSet(int scope) {
        return application.getPinIDSet(scope);
    }

    @Override
    public Long[] getPinIDsLong(int scope) {
        return application.getPinIDsLong(scope);
    }

    @Override
    public Map<String, CardPin> getPinNameMap(int scope) {
        return application.getPinNameMap(scope);
    }

    @Override
    public String[] getPinNames(int scope) {
        return application.getPinNames(scope);
    }

    @Override
    public Set<String> getPinNameSet(int scope) {
        return application.getPinNameSet(scope);
    }

    @Override
    public CardPin[] getPins(Filter<CardPin> filter, int scope) {
        return application.getPins(filter, scope);
    }

    @Override
    public CardPin[] getPins(int scope) {
        return application.getPins(scope);
    }

    
    ///////////////////////////////////////    
    // methods delegated to the root application
    
    @Override
    public void put(CardObject object) {
        // Every put and remove from here on changes the root application's contents, not any state
        // of the card. On an event-built card they have no effect.
        application.put(object);
    }

    
    @Override
    public <T extends CardObject> void put(Class<T> clazz, T object) {
        application.put(clazz, object);        
    }

    
    @Override
    public void putApplication(CardApplication app) {
        // The new application is handed to the root to store, and the card keeps no separate
        // record of it.
        application.putApplication(app);
    }

    
    @Override
    public void putFile(CardFile file) {
        // Files, keys and PINs are stored wherever the root application places them.
        application.putFile(file);
    }

    
    @Override
    public void putKey(CardKey key) {
        application.putKey(key);
    }

    
    @Override
    public void putPin(CardPin pin) {
        application.putPin(pin);
    }

    
    @Override
    public void remove(CardObject object, int scope) {
        // Removal by object, class, ID or name is resolved by the root application within the
        // given scope.
        application.remove(object, scope);
    }

    
    @Override
    public <T extends CardObject> void remove(Class<T> type, T object, int scope) {
        application.remove(type, object, scope);
    }

    
    @Override
    public void removeApplication(CardApplication app, int scope) {
        application.removeApplication(app, scope);
    }

    
    @Override
    public void removeApplicationByID(long id, int scope) {
        // Removing an application by ID or by name is forwarded without checking whether the ID or
        // name belongs to the root itself.
        application.removeApplicationByID(id, scope);
    }

    
    @Override
    public void removeApplicationByName(String name, int scope) {
        application.removeApplicationByName(name, scope);
    }

    
    @Override
    public <T extends CardObject> void removeByID(Class<T> type, long id, int scope) {
        application.removeByID(type, id, scope);
    }

    
    @Override
    public void removeByID(long id, int scope) {
        application.removeByID(id, scope);
    }

    
    @Override
    public <T extends CardObject> void removeByName(Class<T> type, String name, int scope) {
        application.removeByName(type, name, scope);
    }
    
    
    @Override
    public void removeByName(String name, int scope) {
        application.removeByName(name, scope);
    }

    
    @Override
    public void removeFile(CardFile file, int scope) {
        application.removeFile(file, scope);
    }

    
    @Override
    public void removeFileByID(long id, int scope) {
        application.removeFileByID(id, scope);
    }

    
    @Override
    public void removeFileByName(String name, int scope) {
        application.removeFileByName(name, scope);
    }
    
    
    @Override
    public void removeKey(CardKey key, int scope) {
        application.removeKey(key, scope);
    }

    
    @Override
    public void removeKeyByID(long id, int scope) {
        application.removeKeyByID(id, scope);
    }
    
    
    @Override
    public void removeKeyByName(String name, int scope) {
        application.removeKeyByName(name, scope);
    }

    
    @Override
    public void removePin(CardPin pin, int scope) {
        application.removePin(pin, scope);
    }

    
    @Override
    public void removePinByID(long id, int scope) {
        application.removePinByID(id, scope);
    }

    
    @Override
    public void removePinByName(String name, int scope) {
        application.removePinByName(name, scope);
    }

    
    @Override
    public String toString(String prefix) {
        // The card's text is whatever the root produces for prefix. On an event-built card, the
        // placeholder ignores the prefix.
        return application.toString(prefix);
    }

    
    @Override
    protected boolean disposeInt() {
        // Returns false for the card's own disposal step. Nothing in this method releases the root
        // application or the key store.
        return false;
    }

    @Override
    public CardApplication getMasterApplication() {
        // The master application is the same object that every forwarding method targets.
        return application;
    }

    @Override
    public void put(Object obj) {
        // Untyped put and remove are forwarded, and the root decides how an object of an
        // unexpected type is handled.
        application.put(obj);        
    }

    @Override
    public void remove(Object obj, int scope) {
        application.remove(obj, scope);        
    }

    @Override
    public boolean isRootApplication() {
        // Root status is whatever the root application answers, and an event-built card reports
        // true.
        return application.isRootApplication();
    }

    @Override
    public void removeApplication(Object key, int scope) {
        // Key-based removals accept any Object key and forward it unchanged.
        application.removeApplication(key, scope);        
    }

    @Override
    public void removeFile(Object key, int scope) {
        application.removeFile(key, scope);        
    }

    @Override
    public void removeKey(Object key, int scope) {
        application.removeKey(key, scope);        
    }

    @Override
    public void removePin(Object key, int scope) {
        application.removePin(key, scope);
    }

    /**
     * Synchronized so that two threads calling this first do not each create and load a store. A
     * failed creation leaves the field null, so each later call tries again and may itself return
     * null.
     */
    @Override
    public synchronized KeyStore getKeyStore() {
        if (keyStore == null) {
            initKS();
        }
        return keyStore;
    }

    @Override
    public List<String> getKeyNameList() {
        // Gathers the aliases of certificate bags marked as key entries, in the order
        // getAllCertificates returns them. Entries without a bag, or with a bag that is not a key
        // entry, are skipped, and repeated aliases stay repeated. For three entries with a key bag
        // aliased "sig", a null bag and a certificate-only bag, the result is ["sig"]. A new
        // ArrayList is built on every call.
        OCFCertificateInfo[] infos = getAllCertificates();
        List<String> result = new ArrayList<>();
        OCFCertificateBag bag = null;
        for (int i = 0; i < infos.length; i++) {
            bag = infos[i].getCertificateBag();

            if (bag != null) {
                if (bag.isKeyEntry()) {
                    result.add(bag.getAlias());
                }
            }
        } 
        return result;
    }

    @Override
    public byte[] getICCSN() {
        // Asks the base class's card service for the serial number. Any exception, including the
        // NullPointerException raised when that service is null, yields the inherited NO_ICCSN
        // value instead.
        try {
            return super.getCardService().getICCSN();
        } catch (Exception e) {
            return NO_ICCSN;
        }
    }

    @Override
    public String getICCSNAsHexString() {
        try {
            // Follows the same pattern as getICCSN, but any exception yields an empty string.
            return super.getCardService().getICCSNAsHexString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public FileEntry getFileEntry() {
        // Returns the root application's file entry, which is null on an event-built card.
        return application.getFileEntry();
    }

    /**
     * @return the cif
     */
    @Override
    public CardInfoType getCif() {
        return cif;
    }

    /**
     * @param cif the cif to set
     */
    @Override
    public void setCif(CardInfoType cif) {
        // Replaces the card info without touching the root application or its cif node.
        this.cif = cif;
    }

    
}
