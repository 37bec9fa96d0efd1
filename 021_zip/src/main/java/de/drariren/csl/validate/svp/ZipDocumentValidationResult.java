package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: ZipDocumentValidationResult.
 */
@Getter
@Setter
public class ZipDocumentValidationResult extends ObjectValidationResult
{

}
