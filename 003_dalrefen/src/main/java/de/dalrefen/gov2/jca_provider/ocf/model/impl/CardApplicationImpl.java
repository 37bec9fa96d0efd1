/*
 * Models one card application that owns a CardObjectManager and forwards nearly all lookup, put
 * and remove calls to it, most of them with a scope argument. Construction registers a private
 * lock object with the manager through changeLock, and disposeInt hands that same object to the
 * manager's dispose before dropping the reference. Certificate infos for local and global scope
 * are built on first request from the manager's keys and files, then cached until disposal. The
 * certificate getters and disposeInt synchronize on this instance; the forwarding methods do not,
 * and they need the manager field to still be set.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.common.Filter;
import de.dalrefen.gov2.jca_provider.OCFCertificateBag;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.AbstractCardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.CardRegistry;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;

import iso.std.iso_iec._24727.tech.schema.CardApplicationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FileEntry is the wrapped object type, and getFileEntry at the end returns it.
 */
public class CardApplicationImpl extends AbstractCardObject<FileEntry, CardApplicationType>
	implements CardApplication {
	/**
	 * Backs the forwarding methods below and toString. It is set in the constructor and set to
	 * null by disposeInt.
	 */
	private CardObjectManager objectManager = null;
	/**
	 * Cache for getCertificates, built from SCOPE_LOCAL on first call. Null means it has not been
	 * built yet or was cleared by disposeInt.
	 */
	private OCFCertificateInfo[] localInfos = null;
	/**
	 * Cache for getAllCertificates, built from SCOPE_GLOBAL on first call. It follows the same
	 * null rule as localInfos.
	 */
	private OCFCertificateInfo[] globalInfos = null;
	/**
	 * Private object given to the manager by changeLock in the constructor and given again to its
	 * dispose in disposeInt. Both calls must use this same reference, and final keeps it from
	 * being swapped between them.
	 */
	private final Object disposeManagerLock = new Object();

	/**
	 * Constructor of <code>CardApplicationImpl</code> objects.
	 */
	public CardApplicationImpl(String name, long id, FileEntry innerObject, CardObjectManager manager,
		long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry) {
		// Uses NO_LOCK and the UNKNOWN application type. All four constructors end in the full
		// constructor below.
		this(NO_LOCK, name, id, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), innerObject, manager,
			cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry);
	}

	/**
	 * Constructor of <code>CardApplicationImpl</code> objects.
	 */
	public CardApplicationImpl(Object lock, String name, long id, FileEntry innerObject, CardObjectManager manager,
		long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry) {
		// Same as above, but with a caller-supplied lock, which the full constructor passes both
		// to the superclass and to the CardFileImpl.
		this(lock, name, id, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), innerObject, manager,
			cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry);
	}

	/**
	 * Constructor of <code>CardApplicationImpl</code> objects.
	 */
	public CardApplicationImpl(String name, long id, Type type, FileEntry innerObject, CardObjectManager manager,
		long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry) {
		// Keeps the given type and uses NO_LOCK.
		this(NO_LOCK, name, id, type, innerObject, manager, cardID, parentApplicationID, terminalID, slotID,
			cs, cardRegistry);
	}

	/**
	 * Constructor of <code>CardApplicationImpl</code> objects.
	 */
	public CardApplicationImpl(Object lock, String name, long id, Type type, FileEntry innerObject,
		CardObjectManager manager, long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs,
		CardRegistry cardRegistry) {
		// Field initializers run after this super call and before the lines below. That includes
		// disposeManagerLock and the null for file declared further down, so file keeps the
		// CardFileImpl assigned next.
		super(lock, name, id, type, innerObject, cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry);
		// Builds a CardFileImpl from exactly the same arguments, so this application also has a
		// file object with its name, id, type, lock and FileEntry.
		this.file = new CardFileImpl(lock, name, id, type, innerObject, cardID, parentApplicationID, terminalID,
			slotID, cs, cardRegistry);
		// Passes NO_LOCK as the manager's current lock and this instance's private object as the
		// new one. disposeInt later hands the same object to the manager's dispose.
		manager.changeLock(NO_LOCK, this.disposeManagerLock);
		// The manager is stored only after changeLock returns, so if that call throws,
		// construction fails and no instance holds the manager.
		this.objectManager = manager;		
	}

	/**
	 * Declared after the constructors but still initialized before their bodies run, so the
	 * constructor's assignment is not overwritten.
	 */
	private CardFile file = null;

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardApplication#getAllCertificates()
	 */
	@Override
	public OCFCertificateInfo[] getAllCertificates() {
		// Locks this instance so the disposed check, the lazy build and the read of globalInfos
		// cannot interleave with disposeInt, which locks the same monitor.
		synchronized (this) {
			if (super.isDisposed()) {
				// A disposed application yields a new empty array rather than reaching the
				// manager, which disposeInt sets to null.
				return new OCFCertificateInfo[0];
			}

			// Built only once. Later put or remove calls on this application do not reset it; only
			// disposeInt clears it.
			if (this.globalInfos == null) {
				// scope 1: global
				this.globalInfos = getInfosInt(SCOPE_GLOBAL);
			}

			// The cached array itself is returned, so every caller shares the same instance.
			return this.globalInfos;
		}
	}

	/**
	 * Gathers the certificate infos for one scope. It adds every key's info first, then the info
	 * of each file that is marked as certificate info, is non-null and is not yet in the
	 * collection.
	 */
	private OCFCertificateInfo[] getInfosInt(int scope) {
		// Both the key and file collections come from the manager for the same scope, so local and
		// global results differ only by what the manager returns for each scope.
		Collection<CardKey> keys = getKeyCollection(scope);
		Collection<OCFCertificateInfo> collection = new java.util.ArrayList<OCFCertificateInfo>();

		// Key infos are added without a null or duplicate check, so two keys with equal infos both
		// appear.
		for (CardKey cardKey : keys) {
			collection.add(cardKey.getInfo());
		}

		Collection<CardFile> files = getFileCollection(scope);

		for (CardFile cardFile : files) {
			// contains compares with equals, so a file carrying the same info as a key is skipped.
			// For example, keys with infos A and B plus certificate files with B and C give [A, B,
			// C], in that order.
			if (cardFile.isCertInfo() && (cardFile.getInfo() != null)
				&& !collection.contains(cardFile.getInfo())) {
				collection.add(cardFile.getInfo());
			}
		}

		// An empty scope gives a zero-length array, not null.
		return collection.toArray(new OCFCertificateInfo[0]);
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardApplication#getCertificates()
	 */
	@Override
	public OCFCertificateInfo[] getCertificates() {
		// Same pattern as getAllCertificates, but for SCOPE_LOCAL, and it shares the monitor with
		// disposeInt.
		synchronized (this) {
			if (super.isDisposed()) {
				return new OCFCertificateInfo[0];
			}

			// Cached apart from globalInfos, so each scope is built at most once before disposal.
			if (this.localInfos == null) {
				// scope 0: local
				this.localInfos = getInfosInt(SCOPE_LOCAL);
			}

			return this.localInfos;
		}
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardObject#toString()
	 */
	@Override public String toString() {
		// Uses an empty indent for the top level.
		return this.toString("");
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardObject#toString(java.lang.String)
	 */
	@Override public String toString(String indent) {
		// Reads the field once into a local so a concurrent disposeInt cannot null it between the
		// check and the call; this method takes no lock.
		CardObjectManager manager = this.objectManager;
		// After disposal, the header "Objects:" is printed with nothing after it. Otherwise the
		// manager gets the indent with "--" appended, so an indent of "  " becomes "  --".
		return super.toString(indent) + "\n" + indent + "Objects:"
			+ ((manager == null) ? "" : manager.toString(indent + "--"));
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.AbstractCardObject#disposeInt()
	 */
	@Override protected boolean disposeInt() {
		// Shares the monitor with both certificate getters, so a cache cannot be rebuilt from the
		// manager while the manager is being disposed.
		synchronized (this) {
			if (super.isDisposed()) {
				// When already disposed, it returns false without touching the caches or the
				// manager.
				return false;
			}

			// Drops both cached arrays before the manager goes away.
			this.localInfos = null;
			this.globalInfos = null;

			// Must pass the same private object that the constructor gave to changeLock.
			this.objectManager.dispose(disposeManagerLock);
			// From here on the forwarding methods must not be called, because each one
			// dereferences this field.
			this.objectManager = null;

			// true reports that this call performed the disposal.
			return true;
		}
	}

	/**
	 * This method and the get, put and remove methods that follow forward to objectManager with
	 * the same arguments and return its result unchanged. None of them synchronizes or checks
	 * isDisposed, so scope handling and behaviour for missing keys come from the manager.
	 */
	@Override public <T extends CardObject> T get(Class<T> clazz, Object key,
		int scope) {
		return this.objectManager.get(clazz, key, scope);
	}

	@Override public CardObject get(Object key, int scope) {
		return this.objectManager.get(key, scope);
	}

	@Override public CardApplication getApplication(Object key, int scope) {
		return this.objectManager.getApplication(key, scope);
	}

	@Override public CardApplication getApplicationByID(long id, int scope) {
		return this.objectManager.getApplicationByID(id, scope);
	}

	@Override public CardApplication getApplicationByName(String name,
		int scope) {
		return this.objectManager.getApplicationByName(name, scope);
	}

	/**
	 * Filtered variants pass the Filter through untouched, and the filtering happens inside the
	 * manager.
	 */
	@Override public Collection<CardApplication> getApplicationCollection(
		Filter<CardApplication> filter, int scope) {
		return this.objectManager.getApplicationCollection(filter, scope);
	}

	@Override public Collection<CardApplication> getApplicationCollection(
		int scope) {
		return this.objectManager.getApplicationCollection(scope);
	}

	@Override public Map<Long, CardApplication> getApplicationIDMap(int scope) {
		return this.objectManager.getApplicationIDMap(scope);
	}

	/**
	 * The primitive long[] form and the boxed Long[] form below are separate manager calls.
	 */
	@Override public long[] getApplicationIDs(int scope) {
		return this.objectManager.getApplicationIDs(scope);
	}

	@Override public Set<Long> getApplicationIDSet(int scope) {
		return this.objectManager.getApplicationIDSet(scope);
	}

	@Override public Long[] getApplicationIDsLong(int scope) {
		return this.objectManager.getApplicationIDsLong(scope);
	}

	@Override public Map<String, CardApplication> getApplicationNameMap(
		int scope) {
		return this.objectManager.getApplicationNameMap(scope);
	}

	@Override public String[] getApplicationNames(int scope) {
		return this.objectManager.getApplicationNames(scope);
	}

	@Override public Set<String> getApplicationNameSet(int scope) {
		return this.objectManager.getApplicationNameSet(scope);
	}

	@Override public CardApplication[] getApplications(
		Filter<CardApplication> filter, int scope) {
		return this.objectManager.getApplications(filter, scope);
	}

	@Override public CardApplication[] getApplications(int scope) {
		return this.objectManager.getApplications(scope);
	}

	@Override public <T extends CardObject> T getByID(Class<T> clazz, long id,
		int scope) {
		return this.objectManager.getByID(clazz, id, scope);
	}

	@Override public CardObject getByID(long id, int scope) {
		return this.objectManager.getByID(id, scope);
	}

	@Override public <T extends CardObject> T getByName(Class<T> clazz,
		String name, int scope) {
		return this.objectManager.getByName(clazz, name, scope);
	}

	@Override public CardObject getByName(String name, int scope) {
		return this.objectManager.getByName(name, scope);
	}

	@Override public CardFile getFile(Object key, int scope) {
		return this.objectManager.getFile(key, scope);
	}

	@Override public CardFile getFileByID(long id, int scope) {
		return this.objectManager.getFileByID(id, scope);
	}

	@Override public CardFile getFileByName(String name, int scope) {
		return this.objectManager.getFileByName(name, scope);
	}

	/**
	 * File lookups follow the same shape as the application lookups above: by key, ID or name, as
	 * a collection, map, array or set.
	 */
	@Override public Collection<CardFile> getFileCollection(
		Filter<CardFile> filter, int scope) {
		return this.objectManager.getFileCollection(filter, scope);
	}

	@Override public Collection<CardFile> getFileCollection(int scope) {
		return this.objectManager.getFileCollection(scope);
	}

	@Override public Map<Long, CardFile> getFileIDMap(int scope) {
		return this.objectManager.getFileIDMap(scope);
	}

	@Override public long[] getFileIDs(int scope) {
		return this.objectManager.getFileIDs(scope);
	}

	@Override public Set<Long> getFileIDSet(int scope) {
		return this.objectManager.getFileIDSet(scope);
	}

	@Override public Long[] getFileIDsLong(int scope) {
		return this.objectManager.getFileIDsLong(scope);
	}

	@Override public Map<String, CardFile> getFileNameMap(int scope) {
		return this.objectManager.getFileNameMap(scope);
	}

	@Override public String[] getFileNames(int scope) {
		return this.objectManager.getFileNames(scope);
	}

	@Override public Set<String> getFileNameSet(int scope) {
		return this.objectManager.getFileNameSet(scope);
	}

	@Override public CardFile[] getFiles(Filter<CardFile> filter, int scope) {
		return this.objectManager.getFiles(filter, scope);
	}

	@Override public CardFile[] getFiles(int scope) {
		return this.objectManager.getFiles(scope);
	}

	/**
	 * Class-typed overloads let the manager restrict results to one CardObject subtype.
	 */
	@Override public <T extends CardObject> Map<Long, T> getIDMap(
		Class<T> clazz, int scope) {
		return this.objectManager.getIDMap(clazz, scope);
	}

	@Override public Map<Long, CardObject> getIDMap(int scope) {
		return this.objectManager.getIDMap(scope);
	}

	@Override public <T extends CardObject> long[] getIDs(Class<T> clazz,
		int scope) {
		return this.objectManager.getIDs(clazz, scope);
	}

	@Override public long[] getIDs(int scope) {
		return this.objectManager.getIDs(scope);
	}

	@Override public <T extends CardObject> Set<Long> getIDSet(Class<T> clazz,
		int scope) {
		return this.objectManager.getIDSet(clazz, scope);
	}

	@Override public Set<Long> getIDSet(int scope) {
		return this.objectManager.getIDSet(scope);
	}

	@Override public <T extends CardObject> Long[] getIDsLong(Class<T> clazz,
		int scope) {
		return this.objectManager.getIDsLong(clazz, scope);
	}

	@Override public Long[] getIDsLong(int scope) {
		return this.objectManager.getIDsLong(scope);
	}

	@Override public CardKey getKey(Object key, int scope) {
		return this.objectManager.getKey(key, scope);
	}

	@Override public CardKey getKeyByID(long id, int scope) {
		return this.objectManager.getKeyByID(id, scope);
	}

	@Override public CardKey getKeyByName(String name, int scope) {
		return this.objectManager.getKeyByName(name, scope);
	}

	/**
	 * Key lookups; getInfosInt uses the unfiltered getKeyCollection of this group.
	 */
	@Override public Collection<CardKey> getKeyCollection(
		Filter<CardKey> filter, int scope) {
		return this.objectManager.getKeyCollection(filter, scope);
	}

	@Override public Collection<CardKey> getKeyCollection(int scope) {
		return this.objectManager.getKeyCollection(scope);
	}

	@Override public Map<Long, CardKey> getKeyIDMap(int scope) {
		return this.objectManager.getKeyIDMap(scope);
	}

	@Override public long[] getKeyIDs(int scope) {
		return this.objectManager.getKeyIDs(scope);
	}

	@Override public Set<Long> getKeyIDSet(int scope) {
		return this.objectManager.getKeyIDSet(scope);
	}

	@Override public Long[] getKeyIDsLong(int scope) {
		return this.objectManager.getKeyIDsLong(scope);
	}

	@Override public Map<String, CardKey> getKeyNameMap(int scope) {
		return this.objectManager.getKeyNameMap(scope);
	}

	@Override public String[] getKeyNames(int scope) {
		return this.objectManager.getKeyNames(scope);
	}

	@Override public Set<String> getKeyNameSet(int scope) {
		return this.objectManager.getKeyNameSet(scope);
	}

	@Override public CardKey[] getKeys(Filter<CardKey> filter, int scope) {
		return this.objectManager.getKeys(filter, scope);
	}

	@Override public CardKey[] getKeys(int scope) {
		return this.objectManager.getKeys(scope);
	}

	@Override public <T extends CardObject> Map<String, T> getNameMap(
		Class<T> clazz, int scope) {
		return this.objectManager.getNameMap(clazz, scope);
	}

	@Override public Map<String, CardObject> getNameMap(int scope) {
		return this.objectManager.getNameMap(scope);
	}

	@Override public <T extends CardObject> String[] getNames(Class<T> clazz,
		int scope) {
		return this.objectManager.getNames(clazz, scope);
	}

	@Override public String[] getNames(int scope) {
		return this.objectManager.getNames(scope);
	}

	@Override public <T extends CardObject> Set<String> getNameSet(
		Class<T> clazz, int scope) {
		return this.objectManager.getNameSet(clazz, scope);
	}

	@Override public Set<String> getNameSet(int scope) {
		return this.objectManager.getNameSet(scope);
	}

	/**
	 * Object-level queries cover every kind of card object the manager holds, optionally narrowed
	 * by class or Filter.
	 */
	@Override public <T extends CardObject> Collection<T> getObjectCollection(
		Class<T> clazz, Filter<T> filter, int scope) {
		return this.objectManager.getObjectCollection(clazz, filter, scope);
	}

	@Override public <T extends CardObject> Collection<T> getObjectCollection(
		Class<T> clazz, int scope) {
		return this.objectManager.getObjectCollection(clazz, scope);
	}

	@Override public Collection<CardObject> getObjectCollection(
		Filter<CardObject> filter, int scope) {
		return this.objectManager.getObjectCollection(filter, scope);
	}

	@Override public Collection<CardObject> getObjectCollection(int scope) {
		return this.objectManager.getObjectCollection(scope);
	}

	@Override public <T extends CardObject> T[] getObjects(Class<T> clazz,
		Filter<T> filter, int scope) {
		return this.objectManager.getObjects(clazz, filter, scope);
	}

	@Override public <T extends CardObject> T[] getObjects(Class<T> clazz,
		int scope) {
		return this.objectManager.getObjects(clazz, scope);
	}

	@Override public CardObject[] getObjects(Filter<CardObject> filter,
		int scope) {
		return this.objectManager.getObjects(filter, scope);
	}

	@Override public CardObject[] getObjects(int scope) {
		return this.objectManager.getObjects(scope);
	}

	/**
	 * PIN lookups, in the same shape as keys and files.
	 */
	@Override public CardPin getPin(Object key, int scope) {
		return this.objectManager.getPin(key, scope);
	}

	@Override public CardPin getPinByID(long id, int scope) {
		return this.objectManager.getPinByID(id, scope);
	}

	@Override public CardPin getPinByName(String name, int scope) {
		return this.objectManager.getPinByName(name, scope);
	}

	@Override public Collection<CardPin> getPinCollection(
		Filter<CardPin> filter, int scope) {
		return this.objectManager.getPinCollection(filter, scope);
	}

	@Override public Collection<CardPin> getPinCollection(int scope) {
		return this.objectManager.getPinCollection(scope);
	}

	@Override public Map<Long, CardPin> getPinIDMap(int scope) {
		return this.objectManager.getPinIDMap(scope);
	}

	@Override public long[] getPinIDs(int scope) {
		return this.objectManager.getPinIDs(scope);
	}

	@Override public Set<Long> getPinIDSet(int scope) {
		return this.objectManager.getPinIDSet(scope);
	}

	@Override public Long[] getPinIDsLong(int scope) {
		return this.objectManager.getPinIDsLong(scope);
	}

	@Override public Map<String, CardPin> getPinNameMap(int scope) {
		return this.objectManager.getPinNameMap(scope);
	}

	@Override public String[] getPinNames(int scope) {
		return this.objectManager.getPinNames(scope);
	}

	@Override public Set<String> getPinNameSet(int scope) {
		return this.objectManager.getPinNameSet(scope);
	}

	@Override public CardPin[] getPins(Filter<CardPin> filter, int scope) {
		return this.objectManager.getPins(filter, scope);
	}

	@Override public CardPin[] getPins(int scope) {
		return this.objectManager.getPins(scope);
	}

	/**
	 * Puts take no scope, so where the object is stored is up to the manager. They do not clear
	 * localInfos or globalInfos, so cached certificate arrays keep their earlier content.
	 */
	@Override public void put(CardObject cardObject) {
		this.objectManager.put(cardObject);
	}

	@Override public <T extends CardObject> void put(Class<T> clazz,
		T cardObject) {
		this.objectManager.put(clazz, cardObject);
	}

	@Override public void putApplication(CardApplication application) {
		this.objectManager.putApplication(application);
	}

	@Override public void putFile(CardFile file) {
		this.objectManager.putFile(file);
	}

	@Override public void putKey(CardKey key) {
		this.objectManager.putKey(key);
	}

	@Override public void putPin(CardPin pin) {
		this.objectManager.putPin(pin);
	}

	/**
	 * Removals likewise leave the cached certificate arrays as they are.
	 */
	@Override public void remove(CardObject cardObject, int scope) {
		this.objectManager.remove(cardObject, scope);
	}

	@Override public <T extends CardObject> void remove(Class<T> clazz,
		T cardObject, int scope) {
		this.objectManager.remove(clazz, cardObject, scope);
	}

	@Override public void removeApplication(CardApplication application,
		int scope) {
		this.objectManager.removeApplication(application, scope);
	}

	@Override public void removeApplicationByID(long id, int scope) {
		this.objectManager.removeApplicationByID(id, scope);
	}

	@Override public void removeApplicationByName(String name, int scope) {
		this.objectManager.removeApplicationByName(name, scope);
	}

	@Override public <T extends CardObject> void removeByID(Class<T> clazz,
		long id, int scope) {
		this.objectManager.removeByID(clazz, id, scope);
	}

	@Override public void removeByID(long id, int scope) {
		this.objectManager.removeByID(id, scope);
	}

	@Override public <T extends CardObject> void removeByName(Class<T> clazz,
		String name, int scope) {
		this.objectManager.removeByName(clazz, name, scope);
	}

	@Override public void removeByName(String name, int scope) {
		this.objectManager.removeByName(name, scope);
	}

	@Override public void removeFile(CardFile file, int scope) {
		this.objectManager.removeFile(file, scope);
	}

	@Override public void removeFileByID(long id, int scope) {
		this.objectManager.removeFileByID(id, scope);
	}

	@Override public void removeFileByName(String name, int scope) {
		this.objectManager.removeFileByName(name, scope);
	}

	@Override public void removeKey(CardKey key, int scope) {
		this.objectManager.removeKey(key, scope);
	}

	@Override public void removeKeyByID(long id, int scope) {
		this.objectManager.removeKeyByID(id, scope);
	}

	@Override public void removeKeyByName(String name, int scope) {
		this.objectManager.removeKeyByName(name, scope);
	}

	@Override public void removePin(CardPin pin, int scope) {
		this.objectManager.removePin(pin, scope);
	}

	@Override public void removePinByID(long id, int scope) {
		this.objectManager.removePinByID(id, scope);
	}

	@Override public void removePinByName(String name, int scope) {
		this.objectManager.removePinByName(name, scope);
	}

	/**
	 * Untyped overloads accept any Object and leave type checks to the manager.
	 */
	@Override public void put(Object object) {
		this.objectManager.put(object);
	}

	@Override public void remove(Object object, int scope) {
		this.objectManager.remove(object, scope);
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardApplication#isRootApplication()
	 */
	@Override
	public boolean isRootApplication() {
		// An application is root when its parent ID equals its own ID. An application with id 5
		// and parent 5 is root; one with parent 3 is not.
		return (super.getParentApplicationID() == super.getID());
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardApplication#removeApplication(java.lang.Object,
	 *      int)
	 */
	@Override
	public void removeApplication(Object key, int scope) {
		// Key-based removal passes the key as a plain Object, unlike the ID and name variants
		// above.
		this.objectManager.removeApplication(key, scope);
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardApplication#removeFile(java.lang.Object, int)
	 */
	@Override
	public void removeFile(Object key, int scope) {
		this.objectManager.removeFile(key, scope);
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardApplication#removeKey(java.lang.Object, int)
	 */
	@Override
	public void removeKey(Object key, int scope) {
		this.objectManager.removeKey(key, scope);
	}

	/*
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardApplication#removePin(java.lang.Object, int)
	 */
	@Override
	public void removePin(Object key, int scope) {
		this.objectManager.removePin(key, scope);
	}

	/**
	 * Returns the aliases of all key entries among the local certificates of
	 * this card application.
	 *
	 * @return list of KeyEntry names
	 */
	@Override
	public List<String> getKeyNameList() {
		// Goes through getCertificates, so it takes the lock, builds the local cache if needed,
		// and yields an empty list once disposed.
		OCFCertificateInfo[] infos = getCertificates();
		// A fresh list on each call, so callers may change it without affecting the cache.
		List<String> result = new ArrayList<String>();
		OCFCertificateBag bag = null;

		for (int i = 0; i < infos.length; i++) {
			bag = infos[i].getCertificateBag();

			// Entries with no certificate bag, or with a bag that is not a key entry, are skipped.
			// Aliases keep the order of the local certificate array.
			if ((bag != null) && bag.isKeyEntry()) {
				result.add(bag.getAlias());
			}
		}

		return result;
	}

	/* 
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardApplication#getFileEntry()
	 */
	@Override
	public FileEntry getFileEntry() {
		// Exposes the superclass's inner object typed as FileEntry, the class's first type
		// argument.
		return super.getInnerObject();
	}
}
