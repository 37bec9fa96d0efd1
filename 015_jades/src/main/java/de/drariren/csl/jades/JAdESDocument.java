package de.drariren.csl.jades;

import de.drariren.csl.core.impl.BaseObjectToValidate;

/**
 * {@linkplain ObjectToValidate} implementation for JAdES.
 */
public class JAdESDocument extends BaseObjectToValidate<JAdESSignature>
{
}
