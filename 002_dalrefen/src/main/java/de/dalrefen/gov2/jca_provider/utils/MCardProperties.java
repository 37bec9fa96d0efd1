package de.dalrefen.gov2.jca_provider.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Singleton KeySecuredProperties backed by the mcard.properties file located by
 * MCardPropertiesPathManager.
 * <p>
 * All mutable methods save changes to file; the generic load/store methods
 * throw UnsupportedOperationExceptions instead of the
 * underlying KeySecuredProperties implementation:
 * <ul>
 * <li>clear(), clear supressed if already empty</li>
 * <li>put(), hash code comparison before/after</li>
 * <li>... (see implementation)</li>
 * </ul>
 * <p>
 * Loads the file in the constructor if <b>defaults</b> is <b>null</b>, otherwise stores the defaults.
 */
public final class MCardProperties
        extends
        KeySecuredProperties
{

    /**
     * instance (lazy-initialized)
     */
    private static MCardProperties instance;

    private static final long serialVersionUID = 1L;

    /**
     * true if load operation is running
     */
    private transient boolean loading = false;

    /**
     * store enabled flag
     */
    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED")
    private transient boolean storeEnabled = true;

    /**
     * might be null after deserialization!
     */
    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED")
    private transient MCardPropertiesPathManager mcardPathManager;

    {
        mcardPathManager = MCardPropertiesPathManager.getInstance();
    }

    /**
     * @see #getInstance(Properties, boolean)
     * @param defaults
     * @param encrypted
     * @throws IOException if the path manager cannot be instanciated or loading/storing fails
     */
    private MCardProperties(Properties defaults, boolean encrypted) throws IOException
    {
        super(new HexFixedBCryptPropertiesKeyEncrypter(), defaults, encrypted);

        if (Objects.isNull(defaults))
        {
            load();
        }
        else
        {
            store();
        }
    }

    /**
     * @see #getInstance(Properties, boolean)
     * @throws IOException as stated by {@link #getInstance(Properties, boolean)}
     */
    public static MCardProperties getInstance() throws IOException
    {
        return getInstance(null, false);
    }

    /**
     * @param defaults if not null set as initial properties and persisted, otherwise the file is loaded
     * @param encrypted <b>true</b> if <b>defaults</b> contains already encrypted keys
     * @throws IOException on errors during init or failure on storing
     */
    public synchronized static MCardProperties getInstance(Properties defaults, boolean encrypted) throws IOException
    {

        if (Objects.isNull(instance))
        {
            instance = new MCardProperties(defaults, encrypted);
        }

        return instance;
    }

    static synchronized void reset()
    {
        instance = null;
    }

    /**
     * Copies the current mcard.properties to a time stamped backup file in the same directory.
     * 
     * @return backup file, <b>null</b> on empty mcard.properties (no backup was created)
     */
    public synchronized Path backup() throws IOException
    {

        MCardPropertiesPathManager manager = getPathManager();

        Path result;
        Path backupPath = manager.getPathMCardDirectory();
        result = backupPath.resolve("mcard.properties-bac-" + nowDateString());

        if (Files.exists(manager.getPathMCardProperties()) && Files.size(manager.getPathMCardProperties()) > 0)
        {
            try (InputStream in = Files.newInputStream(manager.getPathMCardProperties());
                    OutputStream os = Files.newOutputStream(result);)
            {
                in.transferTo(os);
            }
        }
        else
        {
            result = null;
        }

        return result;
    }

    @Override
    public synchronized boolean changeKey(Object oldKey, Object newKey)
    {

        boolean result;

        storeEnabled = false;
        try
        {
            result = super.changeKey(oldKey, newKey);
        }
        finally
        {
            storeEnabled = true;
        }
        if (result)
        {
            storeInt();
        }

        return result;
    }

    @Override
    public synchronized void clear()
    {
        if (!super.isEmpty())
        {
            super.clear();
            storeInt();
        }
    }

    @Override
    public synchronized Object compute(Object key, BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction)
    {
        boolean before = super.containsKey(key);
        Object result = super.compute(key, remappingFunction);
        if (before || Objects.nonNull(result))
        {
            storeInt();
        }

        return result;
    }

    @Override
    public synchronized Object computeIfAbsent(Object key, Function<? super Object, ? extends Object> mappingFunction)
    {

        boolean before = super.containsKey(key);
        Object result = super.computeIfAbsent(key, mappingFunction);
        if (!before && super.containsKey(key))
        {
            storeInt();
        }

        return result;
    }

    @Override
    public synchronized Object computeIfPresent(Object key,
            BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction)
    {

        boolean before = super.containsKey(key);

        Object result = super.computeIfPresent(key, remappingFunction);
        if (before)
        {
            storeInt();
        }

        return result;
    }

    @Override
    public synchronized boolean equals(Object o)
    {
        return super.equals(o);
    }

    @Override
    public synchronized int hashCode()
    {
        return super.hashCode();
    }

    /**
     * Loads from configured file if it exists, replacing the current entries
     * 
     * @throws IOException on read errors
     */
    public synchronized void load() throws IOException
    {

        if (Files.exists(mcardPathManager.getPathMCardProperties(), LinkOption.NOFOLLOW_LINKS))
        {
            super.clear();

            try (InputStream is = Files.newInputStream(mcardPathManager.getPathMCardProperties(), StandardOpenOption.READ))
            {
                storeEnabled = false;
                loading = true;
                super.load(is);
            }
            finally
            {
                storeEnabled = true;
                loading = false;
            }
        }
    }

    @Override
    public synchronized void load(InputStream inStream) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void load(Reader reader) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void loadFromXML(InputStream in) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Object put(Object key, Object value)
    {
        int h1 = super.hashCode();
        Object result = super.put(key, value);
        int h2 = super.hashCode();

        if (h1 != h2 && storeEnabled)
        {
            storeInt();
        }
        return result;
    }

    @Override
    public synchronized void putAll(Map<? extends Object, ? extends Object> t)
    {

        if (Objects.nonNull(t) && !t.isEmpty())
        {
            long hashCodeBefore = this.hashCode();

            storeEnabled = false;
            try
            {
                super.putAll(t);
            }
            finally
            {
                storeEnabled = true;
            }

            long hashCodeAfter = this.hashCode();
            if (hashCodeBefore != hashCodeAfter)
            {
                storeInt();
            }
        }
    }

    @Override
    public synchronized Object putIfAbsent(Object key, Object value)
    {
        Object result = super.putIfAbsent(key, value);
        if (Objects.isNull(result))
        {
            storeInt();
        }
        return result;
    }

    @Override
    public synchronized Object remove(Object key)
    {
        return storeOnChange(super.remove(key));
    }

    @Override
    public synchronized boolean remove(Object key, Object value)
    {

        boolean result = super.remove(key, value);
        if (result)
        {
            storeInt();
        }
        return result;
    }

    @Override
    public synchronized Object replace(Object key, Object value)
    {
        return storeOnChange(super.replace(key, value));
    }

    @Override
    public synchronized boolean replace(Object key, Object oldValue, Object newValue)
    {

        boolean result = super.replace(key, oldValue, newValue);
        if (result)
        {
            storeInt();
        }
        return result;
    }

    /**
     * @param oldMCardProperties path to backup copy to restore
     * @return backup before restore, <b>null</b> if nothing was restored or loading the restored file failed
     * @see #load()
     */
    public synchronized Path restore(Path oldMCardProperties) throws IOException
    {

        Path result;

        if (Objects.nonNull(oldMCardProperties) && Files.exists(oldMCardProperties))
        {
            result = backup();

            try (InputStream in = Files.newInputStream(oldMCardProperties);
                    OutputStream os = Files.newOutputStream(mcardPathManager.getPathMCardProperties());)
            {
                in.transferTo(os);
            }

            try
            {
                load();
            }
            catch (IOException e)
            {
                Files.delete(mcardPathManager.getPathMCardProperties());
                Files.move(result, mcardPathManager.getPathMCardProperties());
                load();
                result = null;
            }
        }
        else
        {
            result = null;
        }

        return result;
    }

    @Override
    public synchronized Object setProperty(String key, String value)
    {
        return put(key, value);
    }

    /**
     * @return backup before store
     */
    public synchronized Path store() throws IOException
    {

        Path result;
        MCardPropertiesPathManager manager = getPathManager();

        if (storeEnabled)
        {
            result = backup();

            try (OutputStream os = Files.newOutputStream(manager.getPathMCardProperties());)
            {
                super.store(os, "generated, remove complete lines only, do not modify key or values");
            }
            catch (IOException e)
            {
                if (Objects.nonNull(result))
                {
                    Path p = restore(result);
                    Files.delete(p);
                    Files.delete(result);
                }
                result = null;
            }
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * @return <i>mcardPathManager</i> or the manager instance if <i>mcardPathManager</i> is <b>null</b>
     * @throws IOException on MCardPropertiesPathManager creation
     */
    private MCardPropertiesPathManager getPathManager() throws IOException
    {
        MCardPropertiesPathManager manager = mcardPathManager;

        if (Objects.isNull(manager))
        {
            manager = MCardPropertiesPathManager.getInstance();
        }

        return manager;
    }

    @Override
    public synchronized void store(OutputStream out, String comments) throws IOException
    {
        if (!loading)
        {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public synchronized void store(Writer writer, String comments) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void storeToXML(OutputStream os, String comment) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void storeToXML(OutputStream os, String comment, Charset charset) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void storeToXML(OutputStream os, String comment, String encoding) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    private String nowDateString()
    {
        return DateTimeFormatter.ofPattern("yyyyMMdd-kkmmss-SSS").format(LocalDateTime.now());
    }

    /**
     * internal store wrapper to supress errors
     */
    private void storeInt()
    {
        try
        {
            store();
        }
        catch (IOException e)
        {}
    }

    /**
     * Writes Properties to file if <b>old</b> is not null
     * 
     * @param old Object retrieved from store method to check for change
     * @return old
     */
    private <T> T storeOnChange(T old)
    {
        if (Objects.nonNull(old))
        {
            storeInt();
        }

        return old;
    }

}
