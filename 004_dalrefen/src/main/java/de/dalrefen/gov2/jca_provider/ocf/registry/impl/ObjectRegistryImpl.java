/*
 * Keeps registry entries behind a swappable state object: every ObjectRegistry call is forwarded
 * to currentState, which starts as a WorkingRegistryImpl and is replaced by a destroyed state in
 * destroy. The constructor builds a SharedHolder, picks a memory, synchronous or asynchronous
 * persistence part by the registry mode, and, when persistence is not memory and the persistence
 * file exists, loads its content through that part. load(RegistryChange) and store(RegistryChange)
 * are callbacks that only the holder's registered change part may invoke. load rebuilds the
 * wrapper list and the ID, name and entry maps from the persisted content; store writes the
 * content as schema-validated XML and, in external mode, one byte file per entry.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.impl;

import de.dalrefen.common.io.FileUtil;
import de.dalrefen.gov2.jca_provider.ocf.registry.ObjectRegistry;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryFilter;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryHandler;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryWrapper;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryListener;
import de.dalrefen.gov2.jca_provider.ocf.registry.impl.parts.RegistryAsynchronousPersistence;
import de.dalrefen.gov2.jca_provider.ocf.registry.impl.parts.RegistryMemory;
import de.dalrefen.gov2.jca_provider.ocf.registry.impl.parts.RegistrySynchronousPersistence;
import de.dalrefen.gov2.jca_provider.ocf.registry.modes.CacheMode;
import de.dalrefen.gov2.jca_provider.ocf.registry.modes.PersistenceMode;
import de.dalrefen.gov2.jca_provider.ocf.registry.modes.RegistryMode;
import de.dalrefen.gov2.jca_provider.ocf.registry.modes.SyncMode;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryChange;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryInfo;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryRequest;
import de.dalrefen.gov2.jca_provider.ocf.registry.xml.ObjectFactory;
import de.dalrefen.gov2.jca_provider.ocf.registry.xml.RegistryContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;

/**
 * Registry holding objects by mapping unique IDs or names to wrappers. All registry operations are
 * delegated to the current state; loading and storing of the persisted content is done here.
 */
public final class ObjectRegistryImpl<E> implements ObjectRegistry<E>, PersistenceCallBack<E> {

	// --- members ---------------------

	private ObjectRegistry<E> currentState = null;

	/**
	 * State shared by the working state and the persistence parts: registry info, lock state, the
	 * wrapper list, the three lookup maps and the request/change parts.
	 */
	private SharedHolder<E> holder = null;

	// --- constructor ---------------------

	public ObjectRegistryImpl(Object lock, RegistryInfo<E> registryInfo) throws IllegalArgumentException {

		this.holder = new SharedHolder<>(lock, registryInfo, this, this);
		// initHolder must run before load below, because load only accepts the change part that
		// initHolder registers in the holder.
		initHolder(registryInfo, holder);

		this.currentState = new WorkingRegistryImpl<>(holder);

		// In memory mode no file is touched and the registry starts empty.
		if (PersistenceMode.MEMORY != registryInfo.getMode().getPersistenceMode()) { // is not memory
			try {

				File pf = FileUtil.to(holder.getInfo().getPersistenceURL());
				// A missing persistence file is not an error; the registry simply starts empty.
				if (pf.exists()) {
					// read and set content

					// ensure that the persistence URL is readable
					InputStream is = holder.getInfo().getPersistenceURL().openStream();

					// The stream is opened only to prove the URL is readable and is closed at
					// once; an IOException here becomes the IllegalArgumentException below.
					if (is != null) {
						is.close();
					}

					// The holder is put into the content-changed state for the load; the finally
					// block always returns it to unchanged, so a fresh registry reports no change
					// even after a failed load or when no file existed.
					holder.toContentChangedState();

					// Passing the holder's own change part satisfies the caller check in load.
					load(holder.getChange());
				}

			} catch (IllegalStateException e) {
				// ignore
			} catch (IOException e) {
				// IllegalStateException and IllegalAccessException are swallowed, but
				// RuntimeExceptions thrown by load are not caught here and leave the constructor.
				throw new IllegalArgumentException("persistence URL not readable");
			} catch (IllegalAccessException e) {
				// ignore

			} finally {
				holder.toContentUnchangedState();
			}

		}

	} // constructor

	// --- private methods ---------------------

	private static <T> void initHolder(RegistryInfo<T> registryInfo, SharedHolder<T> holder) {

		RegistryChange<T> change = null;
		RegistryRequest<T> request = null;

		// Each persistence part implements both RegistryChange and RegistryRequest, so one
		// instance fills both roles in the holder.
		if (PersistenceMode.MEMORY == registryInfo.getMode().getPersistenceMode()) { // is memory

			@SuppressWarnings("unchecked")
			RegistryMemory<T> rm = new RegistryMemory<>(holder);
			change = rm;
			request = rm;

		} else {

			if (SyncMode.SYNCHRONOUS == registryInfo.getMode().getSyncMode()) { // synchronous

				@SuppressWarnings("unchecked")
				RegistrySynchronousPersistence<T> rsp = new RegistrySynchronousPersistence<>(holder);
				change = rsp;
				request = rsp;

			} else if (SyncMode.ASYNCHRONOUS == registryInfo.getMode().getSyncMode()) { // asynchronous

				@SuppressWarnings("unchecked")
				RegistryAsynchronousPersistence<T> rap = new RegistryAsynchronousPersistence<>(holder);
				change = rap;
				request = rap;

			}
		}

		holder.init(request, change);
	}

	// --- PersistenceCallBack<E> methods ---------------------

	@Override
	public void load(RegistryChange<E> caller) throws IllegalAccessException, RuntimeException {

		// Identity check: any caller other than the change part registered in the holder gets
		// IllegalAccessException.
		if (holder.getChange() != caller) {
			throw new IllegalAccessException("illegal access to internal used load method");
		}

		RegistryContent registryContent = PersistenceUtil.readRegistryContent(getPersistenceURL()); // set registry content
		// If no content is read, the current list and maps are left untouched.
		if (registryContent != null) {

			// All four collections are cleared before refilling so no stale wrapper survives; if
			// two entries share an ID or name, the later one wins in that map while the list keeps
			// both.
			holder.getWrapperList().clear();

			holder.getIdWrapperMap().clear();
			holder.getNameWrapperMap().clear();
			holder.getEntryWrapperMap().clear();

			for (RegistryContent.Entries.Entry entry : registryContent.getEntries().getEntry()) {

				byte[] entryBytes = null;

				File externalFile = null;
				URL externalURL = null;

				// In external mode every entry has its own file; its URL is always handed to the
				// handler, but its bytes are read only in cache mode, otherwise entryBytes stays
				// null.
				if (holder.getInfo().getMode().getPersistenceMode().isExternal()) { // is external

					externalFile = getExternalFile(entry.getId());
					externalURL = FileUtil.to(externalFile);

					if (holder.getInfo().getMode().getCacheMode() == CacheMode.CACHE) { // is cache
						try {
							entryBytes = FileUtil.readBytesOfFile(externalFile);

						} catch (FileNotFoundException e) {
							// A read failure aborts the whole load after the collections were
							// cleared, leaving only the entries added so far.
							throw new RuntimeException("external persistence loading failed");
						} catch (IOException e) {
							throw new RuntimeException("external persistence loading failed");
						}
					}

				}

				try {
					// The entry handler builds the wrapper from the XML entry plus the optional
					// bytes and URL; any exception it throws is wrapped in a RuntimeException.
					EntryWrapper<E> wrapper = holder.getInfo().getEntryHandler().toWrapper(entry, entryBytes, externalURL);

					holder.getWrapperList().add(wrapper);

					holder.getIdWrapperMap().put(wrapper.getID(), wrapper);
					holder.getNameWrapperMap().put(wrapper.getName(), wrapper);
					holder.getEntryWrapperMap().put(wrapper.getEntry(), wrapper);

				} catch (Exception e) {
					throw new RuntimeException("handler can not initialize wrapper (handler and wrapper not implemented correctly)", e);
				}

			}

		}

		return;
	} // load()

	@Override
	public void store(RegistryChange<E> caller) throws IllegalAccessException, RuntimeException {

		// Same caller check as in load.
		if (holder.getChange() != caller) {
			throw new IllegalAccessException("illegal access to internal used store method");
		}

		OutputStream os = null;

		try {

			// update entries in content

			ObjectFactory objectFactory = new ObjectFactory();

			// The content is rebuilt from scratch on each store, with entries in wrapper-list
			// order and the info taken from the holder.
			RegistryContent registryContent = objectFactory.createRegistryContent();
			RegistryContent.Entries entries = objectFactory.createRegistryContentEntries();
			registryContent.setEntries(entries);

			registryContent.setInfo(holder.getInfo().getInfo());

			for (EntryWrapper<E> wrapper : holder.getWrapperList()) {

				entries.getEntry().add(PersistenceUtil.toEntry(wrapper));

				// store wrapper bytes, if external ...

				if (holder.getInfo().getMode().getPersistenceMode().isExternal()) { // is external

					FileOutputStream fos = null;
					File f = null;

					try {
						// The old entry file is deleted first and the store aborts if it still
						// exists; on any failure the stream is closed, the partial file removed
						// and the error rethrown, which the outer catch wraps again. Files already
						// written for earlier wrappers stay on disk.
						f = getExternalFile(wrapper.getID());

						if (f.exists()) {
							Files.delete(f.toPath());

						}

						if (f.exists()) {
							throw new UnsupportedOperationException("external persistence failed: existing file can not be deleted");
						}

						fos = new FileOutputStream(f);
						fos.write(wrapper.getBytes());
						fos.flush();
						fos.close();

					} catch (Exception e) {

						try {
							if (fos != null) {
								fos.flush();
							}
						} catch (Exception e1) {
							// ignore
						}

						try {
							if (fos != null) {
								fos.close();
							}
						} catch (Exception e1) {
							// ignore
						}

						if (f != null) {
							try {
								Files.deleteIfExists(f.toPath());
							} catch (Exception e1) {
								// ignore
							}
						}

						throw new RuntimeException("external storing of byte[]-array failed for wrapper failed: " + e.getMessage(), e);
					}
				}

			}

			// The marshaller validates against registry.xsd, loaded as a classpath resource
			// relative to ObjectRegistry's package, so content that breaks the schema fails in
			// marshal.
			JAXBContext jaxbContext = JAXBContext.newInstance(RegistryContent.class);
			Marshaller marshaller = jaxbContext.createMarshaller();
			javax.xml.validation.SchemaFactory schemaFactory = javax.xml.validation.SchemaFactory
			        .newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			// create schema
			Schema schema;
			// try-with-resources closes the schema stream once the Schema is built.
			try (InputStream xsd = ObjectRegistry.class.getResourceAsStream("registry.xsd")) {
				schema = schemaFactory.newSchema(new StreamSource(xsd));
			}

			// get persistence URL
			URL url = getPersistenceURL();

			// set schema for validation
			marshaller.setSchema(schema);

			// write file
			if ("file".equals(url.getProtocol())) {

				// Only file URLs are supported; any other protocol ends in the
				// UnsupportedOperationException below, wrapped by the outer catch.
				File f = FileUtil.to(url);
				// marshal first, so a failure leaves the old file as it was
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				marshaller.marshal(registryContent, buffer);
				os = new FileOutputStream(f);

				os.write(buffer.toByteArray());

			} else {
				throw new UnsupportedOperationException("only file protocol supported for persistence yet");
			}

		} catch (Exception e) {
			throw new RuntimeException("storing registry content failed: " + e.getMessage(), e);
		} finally {
			// Flush and close errors are ignored so they cannot hide an exception already
			// propagating from the try block.
			if (os != null) {
				try {
					os.flush();
				} catch (IOException e) {
					// ignore
				}

				try {
					os.close();
				} catch (IOException e) {

					// ignore
				}
			}
		}

		return;
	} // store()


	/**
	 * Builds the entry file path from the persistence file's directory and its name without the
	 * last extension. Example: persistence file /data/reg.xml, settings prefix "p_" and suffix
	 * "bin", id "42" give /data/p_reg_entry_42.bin; without settings the result is
	 * /data/reg_entry_42. A name like a.b.xml yields the stem a.b, and a name with no dot is used
	 * whole.
	 */
	private File getExternalFile(String id) {
		File pf = FileUtil.to(holder.getInfo().getPersistenceURL());
		String registryPrefix = pf.getName();
		int idx = registryPrefix.lastIndexOf(".");
		if (idx >= 0) {
			registryPrefix = registryPrefix.substring(0, idx);
		}

		RegistryContent.Info.ExternalFileSettings externalFileSettings = holder.getInfo().getInfo().getExternalFileSettings();
		String prefix = "";
		String suffix = "";
		if(externalFileSettings != null){
			prefix = holder.getInfo().getInfo().getExternalFileSettings().getPrefix();
			suffix = "." + holder.getInfo().getInfo().getExternalFileSettings().getSuffix();
		}
		// Parts are joined with "/" onto the absolute parent path; the id is inserted as is.
		return new File(pf.getParentFile().getAbsolutePath() + "/" + prefix + registryPrefix + "_entry_" + id + suffix);
	}

	// --- ObjectRegistry<E> methods ---------------------

	@Override
	public EntryWrapper<E> add(Object lock, E entry) throws IllegalAccessException, IllegalStateException {
		// This and every other ObjectRegistry method below forward to currentState, so after
		// destroy they reach the destroyed state instead of the working one.
		return currentState.add(lock, entry);
	}

	@Override
	public java.util.List<EntryWrapper<E>> addAll(Object lock, java.util.List<E> entryList) throws IllegalAccessException, IllegalStateException {
		return currentState.addAll(lock, entryList);
	}

	@Override
	public void addListener(Object lock, ObjectRegistryListener<E> listener) throws IllegalAccessException, IllegalStateException {
		currentState.addListener(lock, listener);
	}

	@Override
	public void change(Object lock, E oldEntry, E newEntry) throws IllegalAccessException, IllegalStateException {
		currentState.change(lock, oldEntry, newEntry);
	}

	@Override
	public void changeByID(Object lock, String id, E newEntry) throws IllegalAccessException, IllegalStateException {
		currentState.changeByID(lock, id, newEntry);
	}

	@Override
	public void changeByName(Object lock, String name, E newEntry) throws IllegalAccessException, IllegalStateException {
		currentState.changeByName(lock, name, newEntry);
	}

	@Override
	public void clear(Object lock) throws IllegalAccessException, IllegalStateException {
		currentState.clear(lock);
	}

	@Override
	public void close(Object lock) throws IllegalAccessException, IllegalStateException {
		currentState.close(lock);
	}

	@Override
	public void destroy(Object lock) throws IllegalAccessException, IllegalStateException {
		// Synchronizing on this keeps concurrent destroy calls from both swapping the state.
		final ObjectRegistry<E> old;
		synchronized (this) {
			if (!currentState.isDestroyed()) { // is not destroyed (until now)
				// The lock is checked only on the first destroy; later calls go straight to the
				// already destroyed state.
				holder.getLockedState().checkAccess(lock); // throws, if lock is not allowed
				old = this.currentState;
				// The state is swapped before old.destroy runs, so the registry is in the
				// destroyed state even if old.destroy throws.
				this.currentState = ObjectRegistry.Util.createDestroyed(getRegistryEntryClass()); // current state is always
																											// destroyed
			} else {
				old = this.currentState;
			}
			// always let the old state handle it (also if already destroyed)
			old.destroy(lock);
		}
	}

	@Override
	public java.util.List<E> get(EntryFilter<E> filter) throws IllegalStateException {
		return currentState.get(filter);
	}

	@Override
	public E get(int index) throws IllegalStateException, IllegalArgumentException {
		return currentState.get(index);
	}

	@Override
	public E getByID(String id) throws IllegalStateException {
		return currentState.getByID(id);
	}

	@Override
	public E getByName(String name) throws IllegalStateException {
		return currentState.getByName(name);
	}

	@Override
	public EntryHandler<E> getEntryHandler() throws IllegalStateException {
		return currentState.getEntryHandler();
	}

	@Override
	public java.util.List<E> getEntryList() throws IllegalStateException {
		return currentState.getEntryList();
	}

	@Override
	public String getID(E entry) throws IllegalStateException {
		return currentState.getID(entry);
	}

	@Override
	public java.util.List<String> getIDs() throws IllegalStateException {
		return currentState.getIDs();
	}

	@Override
	public RegistryContent.Info getInfo() {
		return currentState.getInfo();
	}

	@Override
	public RegistryMode getMode() throws IllegalStateException {
		return currentState.getMode();
	}

	@Override
	public String getName(E entry) throws IllegalStateException {
		return currentState.getName(entry);
	}

	@Override
	public java.util.List<String> getNameList() throws IllegalStateException {
		return currentState.getNameList();
	}

	/**
	 * load and store above read the persistence URL through this method, and thus through the
	 * current state.
	 */
	@Override
	public URL getPersistenceURL() throws IllegalStateException {
		return currentState.getPersistenceURL();
	}

	@Override
	public Class<E> getRegistryEntryClass() throws IllegalStateException {
		return currentState.getRegistryEntryClass();
	}

	@Override
	public EntryWrapper<E> getWrapper(E entry) throws IllegalStateException {
		return currentState.getWrapper(entry);
	}

	@Override
	public boolean hasContentChanged() {
		return currentState.hasContentChanged();
	}

	@Override
	public boolean isDestroyed() {
		return currentState.isDestroyed();
	}

	@Override
	public boolean isEmpty() {
		return currentState.isEmpty();
	}

	@Override
	public boolean isListener(ObjectRegistryListener<E> listener) {
		return currentState.isListener(listener);
	}

	@Override
	public boolean isLocked() {
		return currentState.isLocked();
	}

	@Override
	public boolean isOpened() {
		return currentState.isOpened();
	}

	@Override
	public void load(Object lock) throws IllegalAccessException, IllegalStateException {
		// Overload taking a lock, forwarded to the state; distinct from the load(RegistryChange)
		// callback above.
		currentState.load(lock);
	}

	@Override
	public void open(Object lock) throws IllegalAccessException, IllegalStateException {
		currentState.open(lock);
	}

	@Override
	public void remove(Object lock, E entry) throws IllegalAccessException, IllegalStateException {
		currentState.remove(lock, entry);
	}

	@Override
	public void removeAll(Object lock, java.util.List<E> entryList) throws IllegalAccessException, IllegalStateException {
		currentState.removeAll(lock, entryList);
	}

	@Override
	public void removeListener(Object lock, ObjectRegistryListener<E> listener) throws IllegalAccessException, IllegalStateException {
		currentState.removeListener(lock, listener);
	}

	@Override
	public void set(Object lock, int index, E newEntry) throws IllegalAccessException, IllegalStateException, IllegalArgumentException {
		currentState.set(lock, index, newEntry);
	}

	@Override
	public int size() {
		return currentState.size();
	}

	@Override
	public void store(Object lock) throws IllegalAccessException, IllegalStateException {
		// Overload taking a lock, forwarded to the state; distinct from the store(RegistryChange)
		// callback above.
		currentState.store(lock);
	}

	@Override
	public boolean contains(E entry) {
		return currentState.contains(entry);
	}

	@Override
	public boolean containsID(String id) {
		return currentState.containsID(id);
	}

	@Override
	public boolean containsName(String name) {
		return currentState.containsName(name);
	}

} // ObjectRegistryImpl<E>
