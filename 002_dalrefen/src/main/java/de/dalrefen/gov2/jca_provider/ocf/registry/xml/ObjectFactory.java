/*
 * Factory that JAXB uses to build the registry XML binding classes: each method returns a new,
 * empty instance of RegistryContent or one of its nested element types, and no state is shared
 * between calls.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.xml;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }

    public RegistryContent createRegistryContent()
    {
        return new RegistryContent();
    }

    public RegistryContent.Info createRegistryContentInfo()
    {
        return new RegistryContent.Info();
    }

    public RegistryContent.Entries createRegistryContentEntries()
    {
        return new RegistryContent.Entries();
    }

    public RegistryContent.Entries.Entry.Properties createRegistryContentEntriesEntryProperties()
    {
        return new RegistryContent.Entries.Entry.Properties();
    }

    public RegistryContent.Entries.Entry.Properties.Property createRegistryContentEntriesEntryPropertiesProperty()
    {
        return new RegistryContent.Entries.Entry.Properties.Property();
    }

    public RegistryContent.Info.ExternalFileSettings createRegistryContentInfoExternalFileSettings()
    {
        return new RegistryContent.Info.ExternalFileSettings();
    }

    public RegistryContent.Entries.Entry createRegistryContentEntriesEntry()
    {
        return new RegistryContent.Entries.Entry();
    }

}
