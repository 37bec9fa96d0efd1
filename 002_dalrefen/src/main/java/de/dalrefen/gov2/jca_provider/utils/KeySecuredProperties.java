/*
 * Extends Properties so that keys passed to keyed reads and writes are turned into a one-way
 * encrypted String by a PropertiesKeyEncrypter, and only that form is stored. The keyed overrides
 * route through convertKey, which leaves a key unchanged when it already exists as a stored key or
 * when the shared encEnabled flag is off. The constructor, load and store switch that flag off for
 * their duration, so pre-encrypted defaults and keys read from a stream stay as they are. Lookups
 * work by encrypting the caller's plain key again, which needs an encrypter that maps equal keys
 * to equal results.
 */
package de.dalrefen.gov2.jca_provider.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Like Properties but stores its keys encrypted (one-way only). Encryption of null or empty keys is <b>NOT</b>
 * supported!
 * <p>
 * The load and store methods temporarily disable key encryption via <i>encEnabled</i>, so keys read from or
 * written to a stream are taken as they are.
 */
public class KeySecuredProperties
        extends
        Properties
        implements
        PropertiesKeyEncrypter
{

    private static final long serialVersionUID = 1L;

    /**
     * KeySecuredProperties.load must not encrypt Properties keys during restore
     */
    private transient boolean encEnabled = true;

    /**
     * Non-modifiable key reference
     */
    private final transient PropertiesKeyEncrypter keyEncrypter;

    /**
     * @see #KeySecuredProperties(PropertiesKeyEncrypter, Properties, boolean)
     */
    public KeySecuredProperties(final PropertiesKeyEncrypter keyEncrypter)
    {
        // Delegates with no defaults, so the instance starts empty.
        this(keyEncrypter, null, false);
    }

    /**
     * @param keyEncrypter encrypter to apply, PropertiesKeyEncrypter.DEFAULT if null
     * @param defaults optional defaults properties, may be null
     * @see #KeySecuredProperties(PropertiesKeyEncrypter, Properties, boolean)
     */
    public KeySecuredProperties(final PropertiesKeyEncrypter keyEncrypter, Properties defaults)
    {
        this(keyEncrypter, defaults, false);
    }

    /**
     * Creates an instance filled with the entries of <b>defaults</b>.
     * 
     * @param keyEncrypter encrypter to apply, PropertiesKeyEncrypter.DEFAULT if null
     * @param defaults optional defaults properties
     * @param encrypted set <b>true</b> if <b>defaults</b> contains already encrypted keys
     */
    public KeySecuredProperties(final PropertiesKeyEncrypter keyEncrypter, final Properties defaults,
            final boolean encrypted)
    {
        this.keyEncrypter = Objects.nonNull(keyEncrypter) ? keyEncrypter : PropertiesKeyEncrypter.DEFAULT;

        if (Objects.nonNull(defaults) && !defaults.isEmpty())
        {
            // With encrypted set, put stores each default key through toString instead of
            // encrypting it a second time.
            if (encrypted)
            {
                encEnabled = false;
            }
            // Entries are copied one by one through put rather than kept as a Properties fallback,
            // so later changes to defaults are not seen here.
            putAll(defaults);
            if (encrypted)
            {
                encEnabled = true;
            }
        }

    }

    /**
     * Moves the value of oldKey to newKey; either key may be given in plain or stored form, since
     * containsKey, get, put and remove each resolve it. Returns false and changes nothing when
     * newKey is invalid, oldKey is missing or newKey is already present.
     */
    public synchronized boolean changeKey(Object oldKey, Object newKey)
    {

        boolean result;

        if (isValidKey(newKey) && containsKey(oldKey) && !containsKey(newKey))
        {
            Object oldValue = get(oldKey);
            put(newKey, oldValue);
            remove(oldKey);

            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    public synchronized Object compute(Object key, BiFunction<? super Object, ? super Object, ?> remappingFunction)
    {
        // The remapping function receives the converted, stored key as its first argument, not the
        // key the caller passed.
        return super.compute(convertKey(key), remappingFunction);
    }

    @Override
    public synchronized Object computeIfAbsent(Object key, Function<? super Object, ? extends Object> mappingFunction)
    {
        return super.computeIfAbsent(convertKey(key), mappingFunction);
    }

    @Override
    public synchronized Object computeIfPresent(Object key,
            BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction)
    {
        return super.computeIfPresent(convertKey(key), remappingFunction);
    }

    /**
     * Checks the key as stored first, then its encrypted form; the second check encrypts even
     * while encEnabled is off. Example: after load stored a hash H as is, containsKey(H) succeeds
     * at the first check, and containsKey of the plain key whose encryption is H succeeds at the
     * second.
     */
    @Override
    public final synchronized boolean containsKey(Object key)
    {
        if (super.containsKey(key))
        {
            return true;
        }
        else
        {
            return super.containsKey(keyEncrypter.encryptKey(key));
        }
    }

    /**
     * The encryptKey overloads delegate to keyEncrypter, so callers can use this instance to
     * compute the same stored form of a key.
     */
    @Override
    public String encryptKey(byte[] data)
    {
        return keyEncrypter.encryptKey(data);
    }

    @Override
    public String encryptKey(Object obj)
    {
        return keyEncrypter.encryptKey(obj);
    }

    @Override
    public String encryptKey(String value)
    {
        return keyEncrypter.encryptKey(value);
    }

    /**
     * Equal only to an instance of exactly the same class with equal entries and an equal
     * keyEncrypter; hashCode combines the same two parts.
     */
    @Override
    public synchronized boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (Objects.isNull(obj))
        {
            return false;
        }
        if (!getClass().equals(obj.getClass()))
        {
            return false;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        KeySecuredProperties other = (KeySecuredProperties) obj;
        return keyEncrypter.equals(other.keyEncrypter);
    }

    @Override
    public synchronized Object get(Object key)
    {
        return super.get(convertKey(key));
    }

    public PropertiesKeyEncrypter getKeyEncrypter()
    {
        return keyEncrypter;
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue)
    {
        return super.getOrDefault(convertKey(key), defaultValue);
    }

    @Override
    public synchronized String getProperty(String key)
    {
        // Goes through get, so the key is converted; a non-String value under that key makes the
        // cast throw ClassCastException.
        return (String) get(key);
    }

    @Override
    public synchronized String getProperty(String key, String defaultValue)
    {
        return super.getProperty(convertKey(key), defaultValue);
    }

    @Override
    public synchronized int hashCode()
    {
        // keyEncrypter is added only when non-null; the constructors always set it.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((keyEncrypter == null) ? 0 : keyEncrypter.hashCode());
        return result;
    }

    @Override
    public synchronized void load(InputStream inStream) throws IOException
    {
        try
        {
            // While the flag is off, each key read from the stream is stored through toString as
            // is; a stored hash H stays H, and a later get of the plain key encrypts it to H again
            // and finds the entry.
            encEnabled = false;
            super.load(inStream);
        }
        finally
        {
            // Reset in finally, so a failing read still leaves encryption enabled.
            encEnabled = true;
        }
    }

    @Override
    public synchronized void load(Reader reader) throws IOException
    {
        try
        {
            encEnabled = false;
            super.load(reader);
        }
        finally
        {
            encEnabled = true;
        }
    }

    /**
     * Same flag handling as load, for the XML properties format.
     */
    @Override
    public synchronized void loadFromXML(InputStream in) throws IOException
    {
        try
        {
            encEnabled = false;
            super.loadFromXML(in);
        }
        finally
        {
            encEnabled = true;
        }
    }

    @Override
    public synchronized Object merge(Object key, Object value,
            BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction)
    {
        return super.merge(convertKey(key), value, remappingFunction);
    }

    @Override
    public synchronized Object put(Object key, Object value)
    {
        return super.put(convertKey(key), value);
    }

    @Override
    public synchronized void putAll(Map<?, ?> m)
    {
        // A null or empty map is ignored; otherwise each entry goes through put, so every key is
        // converted separately and an overriding put also runs for each entry.
        if (Objects.nonNull(m) && !m.isEmpty())
        {
            m.entrySet().stream().forEach(e -> put(e.getKey(), e.getValue()));
        }
    }

    @Override
    public synchronized Object putIfAbsent(Object key, Object value)
    {
        return super.putIfAbsent(convertKey(key), value);
    }

    @Override
    public synchronized Object remove(Object key)
    {
        return super.remove(convertKey(key));
    }

    @Override
    public synchronized boolean remove(Object key, Object value)
    {
        return super.remove(convertKey(key), value);
    }

    @Override
    public synchronized Object replace(Object key, Object value)
    {
        return super.replace(convertKey(key), value);
    }

    @Override
    public synchronized boolean replace(Object key, Object oldValue, Object newValue)
    {

        return super.replace(convertKey(key), oldValue, newValue);
    }

    @Override
    public final synchronized void replaceAll(BiFunction<? super Object, ? super Object, ? extends Object> function)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Object setProperty(String key, String value)
    {
        // Routed through put rather than the inherited implementation, so the key is converted
        // like any other write.
        return put(key, value);
    }

    /**
     * Each store variant clears the flag for the write and resets it in finally; keys are written
     * in their stored form.
     */
    @Override
    public synchronized void store(OutputStream out, String comments) throws IOException
    {
        try
        {
            encEnabled = false;
            super.store(out, comments);
        }
        finally
        {
            encEnabled = true;
        }
    }

    @Override
    public synchronized void store(Writer writer, String comments) throws IOException
    {
        try
        {
            encEnabled = false;
            super.store(writer, comments);
        }
        finally
        {
            encEnabled = true;
        }
    }

    @Override
    public synchronized void storeToXML(OutputStream os, String comment) throws IOException
    {
        try
        {
            encEnabled = false;
            super.storeToXML(os, comment);
        }
        finally
        {
            encEnabled = true;
        }
    }

    @Override
    public synchronized void storeToXML(OutputStream os, String comment, Charset charset) throws IOException
    {
        try
        {
            encEnabled = false;
            super.storeToXML(os, comment, charset);
        }
        finally
        {
            encEnabled = true;
        }
    }

    @Override
    public synchronized void storeToXML(OutputStream os, String comment, String encoding) throws IOException
    {
        try
        {
            encEnabled = false;
            super.storeToXML(os, comment, encoding);
        }
        finally
        {
            encEnabled = true;
        }
    }

    /**
     * Converts key by encryping it, but only if the key does not already exists unencryted (containsKey(key)) and
     * property encEnabled is set
     * 
     * @param key key to encrypt
     * @return encryped key if not already existing and encrpytion enabled, plain key (as String) otherwise
     */
    private String convertKey(Object key)
    {
        // Example with encEnabled on: put("a", v) stores v under encryptKey("a"); a later get("a")
        // finds no stored key "a", encrypts again and, with an encrypter that maps equal keys to
        // equal results, reaches the same entry.
        return !super.containsKey(key) && encEnabled ? keyEncrypter.encryptKey(key) : key.toString();
    }

    /**
     * @param key key to verify
     * @return <b>true</b> if key is considered valid (not null, byte[] length greater than 0, String not blank)
     */
    private boolean isValidKey(Object key)
    {
        // Only byte arrays and Strings get the extra emptiness check; any other non-null object
        // counts as valid. Examples: "  " and new byte[0] give false, "k" gives true.
        boolean result;

        result = Objects.nonNull(key);
        if (result && key instanceof byte[])
        {
            result &= ((byte[]) key).length > 0;
        }
        else if (result && key instanceof String)
        {
            result &= !((String) key).isBlank();
        }

        return result;
    }

    /**
     * Restores the transient state after deserialization; the restored keys are taken as already encrypted.
     * 
     * @return instance with key encryption enabled and PropertiesKeyEncrypter.DEFAULT applied
     */
    private Object readResolve()
    {
        // Applies DEFAULT rather than the encrypter the object was built with, and passes true so
        // the restored hashes are copied without a second encryption. Being private, this method
        // is not used when a subclass is deserialized.
        return new KeySecuredProperties(PropertiesKeyEncrypter.DEFAULT, this, true);
    }

}
