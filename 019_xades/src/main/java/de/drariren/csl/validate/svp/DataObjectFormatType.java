/*
 * Report bean for the data-object format of a signed object: description, content type, MIME type
 * and the object reference, all strings.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: DataObjectFormatType.
 */
@Getter
@Setter
public class DataObjectFormatType extends AttributeBaseType
{

  private String description;

  private String contentType;

  private String mimeType;

  private String objectReference;

}
