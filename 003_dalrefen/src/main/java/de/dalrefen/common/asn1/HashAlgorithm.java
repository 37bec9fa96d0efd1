package de.dalrefen.common.asn1;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;

import java.util.Arrays;

/**
 *
 * Represents a Hashalgorithm by name and hash length.
 * The standard hashalgoritms as constants and
 * also possible to create other custom hashalgoritms.
 *
 */
public class HashAlgorithm extends OID   implements HashInfo {


    /*
     * possible hashing algorithms
     * as enum
     */
    public static enum Algorithm implements HashInfo {
        /**
         * Each constant wraps a static field of the outer class, so HashAlgorithm's static
         * initializer must never touch Algorithm; otherwise the enum could be built while those
         * fields are still null.
         */
        MD5(MD5_ALGORITHM),
        SHA1(SHA1_ALGORITHM),
        SHA256(SHA256_ALGORITHM),
        SHA512(SHA512_ALGORITHM),
        SHA224(SHA224_ALGORITHM),
        SHA384(SHA384_ALGORITHM),
        RIPEMD160(RIPEMD160_ALGORITHM),
        WHIRLPOOL(WHIRLPOOL_ALGORITHM);

        private HashAlgorithm hashAlgorithm = null;

        /*
         * creates an enum with the given HashAlgorithm object
         */
        private Algorithm(HashAlgorithm hashAlgorithm) {
            this.hashAlgorithm = hashAlgorithm;
        }

        /**
         * 
         * The corresponding {@link HashAlgorithm} Object
         */
        public HashAlgorithm getHashAlgoritm() {
            return hashAlgorithm;
        }

        /* (non-Javadoc)
         * @see de.dalrefen.common.asn1.HashInfo#getName()
         */
        public String getName() {
            return hashAlgorithm.getName();
        }

        /* (non-Javadoc)
         * @see de.dalrefen.common.asn1.HashInfo#getOIDString()
         */
        public String getOIDString() {
            return hashAlgorithm.getOIDString();
        }

        /* (non-Javadoc)
         * @see de.dalrefen.common.asn1.HashInfo#getOID()
         */
        public OID getOID() {
            // Returns the wrapped HashAlgorithm, not this enum constant, so equality against OID
            // values works on one type.
            return hashAlgorithm;
        }

        /* (non-Javadoc)
         * @see de.dalrefen.common.asn1.HashInfo#getHashLength()
         */
        public int getHashLength() {
            return hashAlgorithm.getHashLength();
        }

        /* (non-Javadoc)
         * @see de.dalrefen.common.asn1.HashInfo#getOIDValue()
         */
        @Override
        public byte[] getOIDValue() {
            return hashAlgorithm.getOIDValue();
        }

        /* (non-Javadoc)
         * @see de.dalrefen.common.asn1.HashInfo#getEncoded()
         */
        @Override
        public byte[] getEncoded() {
            return hashAlgorithm.getEncoded();
        }

        /**
         *
         * Returns the {@link HashInfo} Instance which has the given <code>name</code>
         * or <code>null</code> if no HashAlgorithm
         * with the given name is defined.
         */
        public static Algorithm getAlgorithmByName(String name) {
           // Matching is exact and case-sensitive, so "sha256" finds nothing; a null name also
           // yields null, because no constant has a null name.
           Algorithm[] algorithms = values();
           Algorithm result = null;
           for (Algorithm algorithm : algorithms)
            if (algorithm.getName().equals(name)) {
               result = algorithm;
               break;
            }
           return result;
        }

        /**
         *
         * Returns the {@link HashInfo} Instance which has the given <code>oid</code>
         * or <code>null</code> if no HashAlgorithm
         * with the given oid is defined.
         */
        public static Algorithm getAlgorithmByOID(String oid) {
           Algorithm[] algorithms = values();
           Algorithm result = null;
           for (Algorithm algorithm : algorithms)
            if (algorithm.getOIDString().equals(oid)) {
               result = algorithm;
               break;
            }
           return result;
        }

        /**
         *
         * Returns the {@link HashInfo} Instance which has the given <code>oid</code>
         * or <code>null</code> if no HashAlgorithm
         * with the given oid is defined.
         */
        public static Algorithm getAlgorithmByOID(byte[] oid) {
           // Accepts either form of the OID, the one from getEncoded() or the one from
           // getOIDValue(); the first constant in declaration order that matches either form wins.
           Algorithm[] algorithms = values();
           Algorithm result = null;
           for (Algorithm algorithm : algorithms)
            if (Arrays.equals(algorithm.getEncoded(),oid) || 
                Arrays.equals(algorithm.getOIDValue(), oid)) {
               result = algorithm;
               break;
            }
           return result;
        }



    }

    // instance data

    private String name = null;
    /**
     * Stays -1 only until the constructor runs, which rejects non-positive lengths.
     */
    private int hashLength = -1;


    /**
    * Creates a <code>HashAlgorithm</code> Instance
    *
    * @param name of the algorithm
    * @param hashLength of the hash produced by the algorithm
    * @param oid the ASN.1 OID of the hash algorithm
    */
    public HashAlgorithm(final String name,
                         final int hashLength,
                         final String oid) {
        // The OID string goes to the superclass before name and length are checked, so a bad OID
        // fails first.
        super(oid);

        AssertUtil.notNullOrEmpty(name, "name of algorithm");
        AssertUtil.positive(hashLength, "length of  hash");

        this.name = name;
        // The length is in bytes, for example SHA256 gives 32 bytes, which is 256 bits.
        this.hashLength = hashLength;
    }

    /**
     *
     * Return the name of the hash algorithm.
     */
    public String getName() {
        return name;
    }

    /**
     *
     * Return the hash lenght produced by this hash algorithm.
     */
    public int getHashLength() {
        return hashLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getEncoded() {
        return ByteUtil.copy(super.getEncoded());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getOIDValue() {
       return ByteUtil.copy(super.getValue());
    }

    /**
     * The ASN.1 OID
     */
    @Override
    public OID getOID() {
        // A HashAlgorithm is its own OID, so callers get this same instance back.
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes in the same three fields that equals compares: the OID, hashLength and name. For
        // example, result = 31 * (31 * oidHash + 32) + nameHash for SHA256.
        int result = super.hashCode();
        result = prime * result + hashLength;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Exact class comparison, so an instance of a subclass never equals a plain HashAlgorithm,
        // even with the same OID, name and length.
        if (getClass() != obj.getClass())
            return false;
        HashAlgorithm other = (HashAlgorithm) obj;
        if (hashLength != other.hashLength)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }
    
    
    // constants for default algorithms

    public static final HashAlgorithm MD5_ALGORITHM =  
        new HashAlgorithm("MD5", 16, "1.2.840.113549.2.5");
    /**
     * Several algorithms share a length: SHA1 and RIPEMD160 are both 20 bytes, and SHA512 and
     * WHIRLPOOL are both 64. The length alone never identifies an algorithm.
     */
    public static final HashAlgorithm SHA1_ALGORITHM =  
        new HashAlgorithm("SHA1", 20, "1.3.14.3.2.26");
    public static final HashAlgorithm SHA224_ALGORITHM =  
        new HashAlgorithm("SHA224", 28, "2.16.840.1.101.3.4.2.4");
    public static final HashAlgorithm SHA256_ALGORITHM =  
        new HashAlgorithm("SHA256", 32, "2.16.840.1.101.3.4.2.1");
    public static final HashAlgorithm SHA512_ALGORITHM =  
        new HashAlgorithm("SHA512", 64, "2.16.840.1.101.3.4.2.3");
    public static final HashAlgorithm SHA384_ALGORITHM =  
        new HashAlgorithm("SHA384", 48, "2.16.840.1.101.3.4.2.2");
    public static final HashAlgorithm RIPEMD160_ALGORITHM =
        new HashAlgorithm("RIPEMD160", 20, "1.3.36.3.2.1");
    public static final HashAlgorithm WHIRLPOOL_ALGORITHM =
        new HashAlgorithm("WHIRLPOOL", 64, "1.0.10118.3.0.55");


}
