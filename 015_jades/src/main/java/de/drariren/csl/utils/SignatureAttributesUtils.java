package de.drariren.csl.utils;

import de.drariren.csl.validate.svp.AttributeBaseType;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

/**
 * Finds entries of the signature attribute list.
 */
public final class SignatureAttributesUtils
{

  private SignatureAttributesUtils()
  {
  }

  /**
   * @return the first attribute with the given element name and type, or null
   */
  public static <T> T findByNameAndType(String name, Class<T> type,
                                        List<JAXBElement<? extends AttributeBaseType>> attributes)
  {
    if (attributes == null)
    {
      return null;
    }
    for (JAXBElement<? extends AttributeBaseType> e : attributes)
    {
      if (e.getName().getLocalPart().equals(name) && type.isInstance(e.getValue()))
      {
        return type.cast(e.getValue());
      }
    }
    return null;
  }
}
