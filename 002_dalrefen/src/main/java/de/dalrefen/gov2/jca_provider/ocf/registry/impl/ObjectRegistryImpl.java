/*
 * Gives callers one registry object whose public operations forward to a replaceable state. That
 * state is a working registry built over a shared holder until destroy swaps in a destroyed
 * placeholder. The same object is also the holder's persistence callback. The memory, synchronous
 * or asynchronous part chosen from the registry mode calls back into load and store, which move
 * entries between the holder's list and lookup maps and an XML file, with entry bytes optionally
 * kept in per-entry side files. The constructor wires the holder first, then creates the working
 * state, then reads any existing file.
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

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

/**
 * Holds no entry data itself; the wrapper list, the id, name and entry maps, the info and the
 * locked state are all reached through the SharedHolder that the state objects and the persistence
 * part share.
 */
public final class ObjectRegistryImpl<E> implements ObjectRegistry<E>, PersistenceCallBack<E> {
    
    /**
     * Target of every delegating method; it starts as the working registry and is replaced by
     * destroy the first time destroy finds it not yet destroyed, after which calls reach the
     * destroyed registry instead.
     */
    private ObjectRegistry<E>       currentState = null;
    /**
     * Created once in the constructor and passed this object twice, as the ObjectRegistry and as
     * the PersistenceCallBack, so the persistence part can call load and store below.
     */
    private SharedHolder<E> holder = null;
    
    /**
     * Throws IllegalArgumentException when an existing persistence file cannot be opened; an
     * IllegalStateException during loading ends the constructor without error, and the finally
     * block still resets the changed flag.
     */
    public ObjectRegistryImpl(Object lock, final RegistryInfo<E> registryInfo) throws IllegalArgumentException {
        holder = new SharedHolder<E>(lock, registryInfo, this, this);
        // The holder needs its request and change part before the working state is built on it,
        // and load below compares its caller with holder.getChange(), so this order must stay.
        initHolder(registryInfo, holder);
        currentState = new WorkingRegistryImpl<E>(holder);
        // Memory registries never touch a file here.
        if(PersistenceMode.MEMORY!=registryInfo.getMode().getPersistenceMode()) {
            // read changed persistence
            try {
                File pf = FileUtil.to(holder.getInfo().getPersistenceURL());
                if( pf.exists()) {
                    // Opening and closing the stream only proves the URL is readable, so an
                    // unreadable file becomes the IllegalArgumentException below before any
                    // parsing starts.
                    InputStream is = holder.getInfo().getPersistenceURL().openStream();
                    if(is!=null) {
                        is.close();
                    }
                    // Loading runs inside the content-changed state, and the finally block always
                    // returns to unchanged, so a freshly read file counts as unmodified.
                    holder.toContentChangedState();
                    // Passing the holder's own change part is what satisfies load's caller check.
                    load(holder.getChange());
                }
            } catch(IllegalStateException e) {
                return;
            } catch(IOException e) {
                throw new IllegalArgumentException("persistence URL not readable");
            } catch(IllegalAccessException e) {
                // cannot happen: load is called with the holder's own change
            } finally {
                holder.toContentUnchangedState();
            }
        }
    }
    
    /**
     * Picks one object that serves as both change and request part. Memory persistence wins
     * whatever the sync mode is; otherwise the sync mode selects synchronous or asynchronous file
     * persistence. If neither sync value matches, both stay null and init receives nulls.
     */
    private static <T> void initHolder(RegistryInfo<T> registryInfo, SharedHolder<T> holder) {
        RegistryChange<T> change = null;
        RegistryRequest<T> request = null;
        if(PersistenceMode.MEMORY==registryInfo.getMode().getPersistenceMode()) {
            RegistryMemory<T> rm = new RegistryMemory<T>(holder);
            change = rm;
            request = rm;
        } else if(SyncMode.SYNCHRONOUS==registryInfo.getMode().getSyncMode()) {
            RegistrySynchronousPersistence<T> rsp = new RegistrySynchronousPersistence<T>(holder);
            change = rsp;
            request = rsp;
        } else if(SyncMode.ASYNCHRONOUS==registryInfo.getMode().getSyncMode()) {
            RegistryAsynchronousPersistence<T> rap = new RegistryAsynchronousPersistence<T>(holder);
            change = rap;
            request = rap;
        }
        holder.init(request, change);
    }
    
    @Override
    public void load(RegistryChange<E> caller) throws IllegalAccessException, RuntimeException {
        // Reference comparison, not equals: only the exact change object installed by initHolder
        // may trigger a reload.
        if(holder.getChange()!=caller) {
            throw new IllegalAccessException("illegal access to internal used load method");
        }
        RegistryContent registryContent = PersistenceUtil.readRegistryContent(getPersistenceURL());
        if(registryContent!=null) {
            // All four collections are cleared together before refilling; an exception part way
            // through leaves only the entries processed so far.
            holder.getWrapperList().clear();
            holder.getIdWrapperMap().clear();
            holder.getNameWrapperMap().clear();
            holder.getEntryWrapperMap().clear();
            EntryWrapper<E> wrapper = null;
            for(RegistryContent.Entries.Entry entry: registryContent.getEntries().getEntry()) {
                byte[] entryBytes = null;
                File externalFile = null;
                URL externalURL = null;
                // In external modes an entry's bytes live in a side file named from its id. With
                // CacheMode.CACHE they are read now; otherwise the handler gets null bytes and
                // only the file URL.
                if(holder.getInfo().getMode().getPersistenceMode().isExternal()) {
                    externalFile = getExternalFile(entry.getId());
                    externalURL = FileUtil.to(externalFile);
                    if(holder.getInfo().getMode().getCacheMode()==CacheMode.CACHE) {
                        try {
                            entryBytes = FileUtil.readBytesOfFile(externalFile);
                        } catch(FileNotFoundException e) {
                            throw new RuntimeException("external persistence loading failed");
                        } catch(IOException e) {
                            throw new RuntimeException("external persistence loading failed");
                        }
                    }
                }
                wrapper = null;
                try {
                    // Any handler failure, including a null wrapper whose getters then throw,
                    // becomes a RuntimeException. A repeated id or name puts a new map value for
                    // that key while the list keeps both wrappers.
                    wrapper = holder.getInfo().getEntryHandler().toWrapper(entry, entryBytes, externalURL);
                    holder.getWrapperList().add(wrapper);
                    holder.getIdWrapperMap().put(wrapper.getID(), wrapper);
                    holder.getNameWrapperMap().put(wrapper.getName(), wrapper);
                    holder.getEntryWrapperMap().put(wrapper.getEntry(), wrapper);
                } catch(Exception e) {
                    throw new RuntimeException("handler can not initialize wrapper (handler and wrapper not implemented correctly)", e);
                }
            }
        }
    }

    @Override
    public void store(RegistryChange<E> caller) throws IllegalAccessException, RuntimeException {
        if(holder.getChange()!=caller) {
            throw new IllegalAccessException("illegal access to internal used store method");
        }
        OutputStream os = null;
        try {
            ObjectFactory objectFactory = new ObjectFactory();
            RegistryContent registryContent = objectFactory.createRegistryContent();
            RegistryContent.Entries entries = objectFactory.createRegistryContentEntries();
            registryContent.setEntries(entries);
            registryContent.setInfo(holder.getInfo().getInfo());
            for(EntryWrapper<E> wrapper: holder.getWrapperList()) {
                entries.getEntry().add(PersistenceUtil.toEntry(wrapper));
                if(holder.getInfo().getMode().getPersistenceMode().isExternal()) {
                    FileOutputStream fos = null;
                    File f = null;
                    try {
                        f = getExternalFile(wrapper.getID());
                        // The old side file is deleted and checked again before writing; a file
                        // that still exists aborts the store instead of being overwritten.
                        if(f.exists()) {
                            Files.delete(f.toPath());
                        }
                        if(f.exists()) {
                            throw new UnsupportedOperationException("external persistence failed: existing file can not be deleted");
                        }
                        fos = new FileOutputStream(f);
                        fos.write(wrapper.getBytes());
                        fos.flush();
                        fos.close();
                    } catch(Exception e) {
                        try {if(fos!=null) {fos.flush();}} catch(Exception ex) {}
                        try {if(fos!=null) {fos.close();}} catch(Exception ex) {}
                        if(f!=null) {
                            try {Files.deleteIfExists(f.toPath());} catch(Exception ex) {}
                        }
                        throw new RuntimeException("external storing of byte[]-array failed for wrapper failed: "+e.getMessage(), e);
                    }
                }
            }
            // The marshaller validates against registry.xsd, loaded relative to ObjectRegistry's
            // package, so content that breaks the schema fails during marshal.
            JAXBContext jaxbContext = JAXBContext.newInstance(RegistryContent.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            Schema schema;
            try (InputStream xsd = ObjectRegistry.class.getResourceAsStream("registry.xsd")) {
                schema = schemaFactory.newSchema(
                    new StreamSource(
                        xsd
                    )
                );
            }
            URL url = getPersistenceURL();
            marshaller.setSchema(schema);
            // Only file URLs can be written; by this point any side files for the entries have
            // already been written.
            if(!"file".equals(url.getProtocol())) {
                throw new UnsupportedOperationException("only file protocol supported for persistence yet");
            }
            File f = FileUtil.to(url);
            // Marshalling into memory first means the existing registry file is opened for
            // writing, and so truncated, only after the XML has been produced and validated.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            marshaller.marshal(registryContent, buffer);
            os = new FileOutputStream(f);
            os.write(buffer.toByteArray());
        } catch(Exception e) {
            // Every failure, including the explicit checks above, leaves as a RuntimeException
            // carrying the cause's message.
            throw new RuntimeException("storing registry content failed: "+e.getMessage(), e);
        } finally {
            if(os!=null) {
                try {
                    os.flush();
                } catch(IOException e) {
                    
                }
                try {
                    os.close();
                } catch(IOException e) {
                    
                }
            }
        }
    }
    
    /**
     * Builds a side-file path in the persistence file's directory from that file's name without
     * its last extension, the entry id, and the prefix and suffix from the stored info when
     * external file settings exist. Example: persistence file /data/keys.xml, id 7, prefix ext_
     * and suffix bin give /data/ext_keys_entry_7.bin; without settings the result is
     * /data/keys_entry_7 with no extension.
     */
    private File getExternalFile(final String id) {
        File pf = FileUtil.to(holder.getInfo().getPersistenceURL());
        String registryPrefix = pf.getName();
        int idx = registryPrefix.lastIndexOf(".");
                if(idx>=0) {
                    registryPrefix = registryPrefix.substring(0,idx);
                }
        // file name settings
        RegistryContent.Info.ExternalFileSettings externalFileSettings = holder.getInfo().getInfo().getExternalFileSettings();
        String prefix = "";
        String suffix = "";
        if(externalFileSettings!=null) {
            prefix = holder.getInfo().getInfo().getExternalFileSettings().getPrefix();
            suffix = "."+holder.getInfo().getInfo().getExternalFileSettings().getSuffix();
        }
        return new File(pf.getParentFile().getAbsolutePath()+"/"+prefix+registryPrefix+"_entry_"+id+suffix);
    }
    
    /**
     * From here on each public registry operation forwards to currentState, so it acts as the
     * working registry until destroy and as the destroyed registry afterwards; only destroy adds
     * logic of its own.
     */
    @Override
    public EntryWrapper<E> add(Object lock, E entry) throws IllegalAccessException, IllegalStateException {
        return currentState.add(lock, entry);
    }

    @Override
    public List<EntryWrapper<E>> addAll(Object lock, List<E> entryList) throws IllegalAccessException, IllegalStateException {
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
    public void changeByID(Object lock, final String id, E newEntry) throws IllegalAccessException, IllegalStateException {
        currentState.changeByID(lock, id, newEntry);
    }

    @Override
    public void changeByName(Object lock, final String name, E newEntry) throws IllegalAccessException, IllegalStateException {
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
        ObjectRegistry<E> old = null;
        synchronized (this) {
            if(!currentState.isDestroyed()) {
                holder.getLockedState().checkAccess(lock);
                old = currentState;
                // getRegistryEntryClass is evaluated on the working state before the assignment,
                // so the destroyed placeholder is created for the same entry class.
                currentState = ObjectRegistry.Util.createDestroyed(getRegistryEntryClass());
            } else {
                old = currentState;
            }
            // The previous state is destroyed only after the swap, so calls through this object
            // during old.destroy already reach the destroyed placeholder.
            old.destroy(lock);
        }
    }

    @Override
    public List<E> get(EntryFilter<E> filter) throws IllegalStateException {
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
    public List<E> getEntryList() throws IllegalStateException {
        return currentState.getEntryList();
    }

    @Override
    public String getID(E entry) throws IllegalStateException {
        return currentState.getID(entry);
    }

    @Override
    public List<String> getIDs() throws IllegalStateException {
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
    public List<String> getNameList() throws IllegalStateException {
        return currentState.getNameList();
    }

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
    public void removeAll(Object lock, List<E> entryList) throws IllegalAccessException, IllegalStateException {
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
        currentState.store(lock);
    }
    @Override
    public boolean contains(final E entry) {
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
    
}
