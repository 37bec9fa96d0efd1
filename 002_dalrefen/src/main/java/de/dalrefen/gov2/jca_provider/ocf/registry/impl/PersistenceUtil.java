/*
 * Static helpers for the registry's XML form: building the info block, turning an entry wrapper
 * into a JAXB entry, converting properties in both directions, reading and schema-validating a
 * registry file, and hashing bytes. ObjectRegistryImpl uses toEntry when storing and
 * readRegistryContent when loading. The class has only static members and a private constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.impl;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.CollectionUtil;
import de.dalrefen.gov2.jca_provider.ocf.registry.ObjectRegistry;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryWrapper;
import de.dalrefen.gov2.jca_provider.ocf.registry.modes.PersistenceMode;
import de.dalrefen.gov2.jca_provider.ocf.registry.xml.ObjectFactory;
import de.dalrefen.gov2.jca_provider.ocf.registry.xml.RegistryContent;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

public class PersistenceUtil {
    
    private PersistenceUtil() {
        
    }
    
    /**
     * Each of the three values goes through AssertUtil.notNullOrEmpty before any XML object is
     * built.
     */
    public static RegistryContent.Info createInfo(final String name,final String hashAlgorithm, final String mode) throws IllegalArgumentException {
        AssertUtil.notNullOrEmpty(name, "name");
        AssertUtil.notNullOrEmpty(hashAlgorithm, "hash algorithm");
        AssertUtil.notNullOrEmpty(mode, "mode");
        RegistryContent.Info result = null;
        ObjectFactory objectFactory = new ObjectFactory();
        result = objectFactory.createRegistryContentInfo();
        result.setName(name);
        result.setHashAlgorithm(hashAlgorithm);
        result.setMode(mode);
        return result;
    }
    
    /**
     * Copies id, name, hash and properties from the wrapper. In any persistence mode other than
     * PERSISTENT_INTERNAL the encoded element stays unset, and the bytes exist only in the side
     * file that ObjectRegistryImpl writes.
     */
    public static <E> RegistryContent.Entries.Entry toEntry(final EntryWrapper<E> wrapper) {
        RegistryContent.Entries.Entry result = null;
        ObjectFactory objectFactory = new ObjectFactory();
        result = objectFactory.createRegistryContentEntriesEntry();
        result.setId(wrapper.getID());
        result.setName(wrapper.getName());
        result.setHash(wrapper.getHash());
        // entry bytes are stored inline only in internal persistence mode
        if(wrapper.getRegistryMode().getPersistenceMode()==PersistenceMode.PERSISTENT_INTERNAL) {
            result.setEncoded(wrapper.getBytes());
        }
        result.setProperties(toProperties(wrapper.getProperties()));
        return result;
    }
    
    /**
     * Always returns a properties element, which is empty for null or empty input. Pairs whose key
     * or value is null are skipped, and both sides are stored in their toString form, so an
     * Integer value 5 is written as "5".
     */
    public static RegistryContent.Entries.Entry.Properties toProperties(final Properties properties) {
        ObjectFactory objectFactory = new ObjectFactory();
        RegistryContent.Entries.Entry.Properties result = objectFactory.createRegistryContentEntriesEntryProperties();
        RegistryContent.Entries.Entry.Properties.Property tmp = null;
        if(properties!=null && !properties.isEmpty()) {
            for(Map.Entry<Object, Object> entry: properties.entrySet()) {
                if(entry!=null && entry.getKey()!=null && entry.getValue()!=null) {
                    tmp = objectFactory.createRegistryContentEntriesEntryPropertiesProperty();
                    tmp.setName(entry.getKey().toString());
                    tmp.setValue(entry.getValue().toString());
                    result.getProperty().add(tmp);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Reverse direction; the argument itself must not be null. When a name occurs twice, the last
     * occurrence's value wins because setProperty overwrites.
     */
    public static Properties toProperties(final RegistryContent.Entries.Entry.Properties properties) {
        Properties result = new Properties();
        if(!CollectionUtil.isNullOrEmpty(properties.getProperty())) {
            for(RegistryContent.Entries.Entry.Properties.Property property: properties.getProperty()) {
                result.setProperty(property.getName(), property.getValue());
            }
        }
        return result;
    }
    
    /**
     * Reads the file at the URL with an unmarshaller bound to registry.xsd, so a document that
     * fails the schema is rejected instead of returned. Any failure, from loading the schema to
     * opening the URL, is rethrown as a RuntimeException with the cause's message. The finally
     * block also closes the stream when unmarshalling throws.
     */
    public static RegistryContent readRegistryContent(final URL persistenceURL) throws RuntimeException {
        RegistryContent registryContent = null;
        InputStream is = null;
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(RegistryContent.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = schemaFactory.newSchema(
                new StreamSource(
                    ObjectRegistry.class.getResourceAsStream("registry.xsd")
                )
            );
            unmarshaller.setSchema(schema);
            is = persistenceURL.openStream();
            registryContent = (RegistryContent) unmarshaller.unmarshal(is);
            is.close();
        } catch(Exception e) {
            throw new RuntimeException("loading registry content failed: "+e.getMessage(), e);
        } finally {
            if(is!=null) {
                try { is.close(); } catch(IOException e) {}
            }
        }
        return registryContent;
    }
    
    /**
     * Digests the bytes with the named algorithm from the provider registered as "BC", with no
     * fallback to other providers. An unknown algorithm and a missing provider both become
     * IllegalArgumentException.
     */
    public static byte[] hash(final byte[] bytes, final String hashAlgorithm) throws IllegalArgumentException {
        AssertUtil.notNullOrEmpty(hashAlgorithm, "algorithm");
        byte[] result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(hashAlgorithm, "BC");
            result = messageDigest.digest(bytes);
        } catch(NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("hash algorithm not supported: "+hashAlgorithm, e);
        } catch (NoSuchProviderException e) {
            throw new IllegalArgumentException("no JCA provider Bouncy Castle found", e);
        }
        return result;
    }
}
