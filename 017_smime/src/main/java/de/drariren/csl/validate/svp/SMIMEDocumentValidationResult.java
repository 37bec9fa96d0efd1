package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: SMIMEDocumentValidationResult.
 */
@Getter
@Setter
public class SMIMEDocumentValidationResult extends ObjectValidationResult
{

}
