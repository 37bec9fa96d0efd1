/*
 * Maps the XML of a registry file to Java objects with JAXB. The root element holds an info
 * element and an entries element, and each entry holds its id, its name, an optional hash, an
 * optional encoded form and optional properties. Fields are bound directly, and propOrder fixes
 * the order of child elements on output. List-valued elements have no setter: their getter creates
 * the list on first use and returns it live, so callers and JAXB both add items to that list.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Content of a registry file (schema registry.xsd): the registry info and the entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "info", "entries" })
@XmlRootElement(name = "registryContent")
public class RegistryContent
{
	// Registry-wide settings; a document read without an info element leaves this null.
	@XmlElement(required = true)
	protected RegistryContent.Info info;

	// Holder of the entry list; null when the document has no entries element, so readers must
	// check before calling getEntry on it.
	@XmlElement(required = true)
	protected RegistryContent.Entries entries;

	public RegistryContent.Info getInfo()
	{
		return info;
	}

	public void setInfo(RegistryContent.Info value)
	{
		this.info = value;
	}

	public RegistryContent.Entries getEntries()
	{
		return entries;
	}

	public void setEntries(RegistryContent.Entries value)
	{
		this.entries = value;
	}

	/**
	 * The entries of the registry.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "entry" })
	public static class Entries
	{
		// May stay null, for example before the first getEntry call; getEntry turns that into an
		// empty list.
		protected List<RegistryContent.Entries.Entry> entry;

		// The returned list is the stored one: adding to or removing from it changes the document,
		// and this is the only way to set the entries.
		public List<RegistryContent.Entries.Entry> getEntry()
		{
			if (entry == null)
			{
				entry = new ArrayList<RegistryContent.Entries.Entry>();
			}
			return this.entry;
		}

		/**
		 * One entry: id, name, hash of the encoded entry, the encoded entry (internal persistence
		 * only) and its properties.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "id", "name", "hash", "encoded", "properties" })
		public static class Entry
		{
			@XmlElement(required = true)
			protected String id;

			@XmlElement(required = true)
			protected String name;

			// JAXB writes a byte array as base64 text, and a null field leaves the element out of
			// the output.
			protected byte[] hash;

			// Optional like hash: an absent element reads back as null, and a null value is not
			// written.
			protected byte[] encoded;

			// Null when the entry has no properties element; an empty element gives an object
			// whose getProperty returns an empty list.
			protected RegistryContent.Entries.Entry.Properties properties;

			public String getId()
			{
				return id;
			}

			public void setId(String value)
			{
				this.id = value;
			}

			public String getName()
			{
				return name;
			}

			public void setName(String value)
			{
				this.name = value;
			}

			public byte[] getHash()
			{
				return hash;
			}

			public void setHash(byte[] value)
			{
				this.hash = value;
			}

			public byte[] getEncoded()
			{
				return encoded;
			}

			public void setEncoded(byte[] value)
			{
				this.encoded = value;
			}

			public RegistryContent.Entries.Entry.Properties getProperties()
			{
				return properties;
			}

			public void setProperties(RegistryContent.Entries.Entry.Properties value)
			{
				this.properties = value;
			}

			/**
			 * Name and value pairs of an entry.
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "property" })
			public static class Properties
			{
				// Created lazily by getProperty, like the entry list above.
				protected List<RegistryContent.Entries.Entry.Properties.Property> property;

				// Live list: properties added to it are written in list order as property
				// elements.
				public List<RegistryContent.Entries.Entry.Properties.Property> getProperty()
				{
					if (property == null)
					{
						property = new ArrayList<RegistryContent.Entries.Entry.Properties.Property>();
					}
					return this.property;
				}

				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "name", "value" })
				public static class Property
				{
					// Both the name and the value are plain strings; nothing here checks whether
					// names are unique within an entry.
					@XmlElement(required = true)
					protected String name;

					@XmlElement(required = true)
					protected String value;

					public String getName()
					{
						return name;
					}

					public void setName(String value)
					{
						this.name = value;
					}

					public String getValue()
					{
						return value;
					}

					public void setValue(String value)
					{
						this.value = value;
					}
				}
			}
		}
	}

	/**
	 * Name, hash algorithm, mode (a RegistryMode name), entry handler class and the naming of
	 * external entry files of a registry.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "name", "hashAlgorithm", "mode", "entryHandlerClassName", "externalFileSettings" })
	public static class Info
	{
		@XmlElement(required = true)
		protected String name;

		@XmlElement(required = true)
		protected String hashAlgorithm;

		// Stored as plain text with no check here, so any string round-trips through reading and
		// writing.
		@XmlElement(required = true)
		protected String mode;

		// Optional; null leaves the element out.
		protected String entryHandlerClassName;

		// Null when the file has no externalFileSettings element; prefix and suffix inside it are
		// each optional too.
		protected RegistryContent.Info.ExternalFileSettings externalFileSettings;

		public String getName()
		{
			return name;
		}

		public void setName(String value)
		{
			this.name = value;
		}

		public String getHashAlgorithm()
		{
			return hashAlgorithm;
		}

		public void setHashAlgorithm(String value)
		{
			this.hashAlgorithm = value;
		}

		public String getMode()
		{
			return mode;
		}

		public void setMode(String value)
		{
			this.mode = value;
		}

		public String getEntryHandlerClassName()
		{
			return entryHandlerClassName;
		}

		public void setEntryHandlerClassName(String value)
		{
			this.entryHandlerClassName = value;
		}

		public RegistryContent.Info.ExternalFileSettings getExternalFileSettings()
		{
			return externalFileSettings;
		}

		public void setExternalFileSettings(RegistryContent.Info.ExternalFileSettings value)
		{
			this.externalFileSettings = value;
		}

		/**
		 * Prefix and suffix of the names of external entry files.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "prefix", "suffix" })
		public static class ExternalFileSettings
		{
			// Either part may be null when its element is absent.
			protected String prefix;

			protected String suffix;

			public String getPrefix()
			{
				return prefix;
			}

			public void setPrefix(String value)
			{
				this.prefix = value;
			}

			public String getSuffix()
			{
				return suffix;
			}

			public void setSuffix(String value)
			{
				this.suffix = value;
			}
		}
	}
}
