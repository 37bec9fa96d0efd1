package de.drariren.csl.cades;

import de.drariren.csl.ades.AdESSignature;

/**
 * A signer of a CMS signature.
 */
public class CMSSignature extends AdESSignature
{
}
