package de.drariren.csl.cades;

import de.drariren.csl.core.impl.BaseObjectToValidate;

/**
 * A CMS signed-data structure with its signers.
 */
public class CAdESDocument extends BaseObjectToValidate<CMSSignature>
{
}
