package de.dalrefen.ecard.client.model.licence;

import de.dalrefen.ecard.client.util.XMLProperties;

/**
 * The functions a licence grants, read from the licence XML: the text of the element named by
 * the licence key (e.g. process/sign/key/software) is the LicenceTyp. A function the licence does
 * not name is not licensed.
 */
public class ProductFunctions
{
	private final XMLProperties licence;

	/**
	 * @param licence the licence entries, null for none
	 */
	public ProductFunctions(XMLProperties licence)
	{
		this.licence = licence == null ? new XMLProperties() : licence;
	}

	public LicenceTyp getLicence(String key)
	{
		String value = licence.getProperty(key);
		if (value != null)
		{
			for (LicenceTyp typ : LicenceTyp.values())
			{
				if (typ.name().equals(value))
				{
					return typ;
				}
			}
		}
		return LicenceTyp.none;
	}
}
