package de.dalrefen.common.asn1;

/**
 *
 * Interface which freaturs Hash Algorithms distributed over enums
 * or static constants.
 *
 */
public interface HashInfo {

    /**
     * The name of the hash Algorithm
     */
    String getName();

    /**
     * The lenght of hashes created with this Algorithm
     */
    int getHashLength();

    /**
     * The OID of this HashAlgorithm as String.
     */
    String getOIDString();

    /**
     * The OID of the hash algorithm as ASN.1 Type.
     */
    OID getOID();

    /**
     *
     * The ASN.1 encoded OID
     */
    byte[] getEncoded();
    
    /**
     * 
     * The long ASN1 encoded representation.
     */
    byte[] getOIDValue();
}
