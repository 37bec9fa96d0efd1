package de.dalrefen.gov2.jca_provider.ocf.registry.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the de.dalrefen.gov2.jca_provider.ocf.registry.xml package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.dalrefen.gov2.jca_provider.ocf.registry.xml
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link RegistryContent }
     * 
     */
    public RegistryContent createRegistryContent() {
        // JAXB finds these methods through @XmlRegistry and uses them to build the bound classes.
        // RegistryContent is the root, holding Info and Entries.
        return new RegistryContent();
    }

    /**
     * Create an instance of {@link RegistryContent.Entries }
     * 
     */
    public RegistryContent.Entries createRegistryContentEntries() {
        // Entries holds Entry elements, and each Entry carries a Properties list of Property
        // items.
        return new RegistryContent.Entries();
    }

    /**
     * Create an instance of {@link RegistryContent.Entries.Entry }
     * 
     */
    public RegistryContent.Entries.Entry createRegistryContentEntriesEntry() {
        return new RegistryContent.Entries.Entry();
    }

    /**
     * Create an instance of {@link RegistryContent.Entries.Entry.Properties }
     * 
     */
    public RegistryContent.Entries.Entry.Properties createRegistryContentEntriesEntryProperties() {
        return new RegistryContent.Entries.Entry.Properties();
    }

    /**
     * Create an instance of {@link RegistryContent.Info }
     * 
     */
    public RegistryContent.Info createRegistryContentInfo() {
        // Info supplies the entry handler class name and the mode name read by RegistryInfo.Util,
        // and it nests ExternalFileSettings.
        return new RegistryContent.Info();
    }

    /**
     * Create an instance of {@link RegistryContent.Entries.Entry.Properties.Property }
     * 
     */
    public RegistryContent.Entries.Entry.Properties.Property createRegistryContentEntriesEntryPropertiesProperty() {
        return new RegistryContent.Entries.Entry.Properties.Property();
    }

    /**
     * Create an instance of {@link RegistryContent.Info.ExternalFileSettings }
     * 
     */
    public RegistryContent.Info.ExternalFileSettings createRegistryContentInfoExternalFileSettings() {
        return new RegistryContent.Info.ExternalFileSettings();
    }

}
