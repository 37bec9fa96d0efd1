package de.dalrefen.common.asn1;

/**
 *
 * Interface for objects which has an internaly used OID.
 *
 *
 */
public interface OIDRelated {

    /**
     *
     * Returns the internaly defined Object Identifier
     */
    public OID getOID();



}
