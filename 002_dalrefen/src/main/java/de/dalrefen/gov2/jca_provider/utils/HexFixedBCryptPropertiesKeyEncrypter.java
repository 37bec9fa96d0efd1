package de.dalrefen.gov2.jca_provider.utils;

import jakarta.xml.bind.annotation.adapters.HexBinaryAdapter;

import java.util.Arrays;
import java.util.Objects;

import org.bouncycastle.crypto.generators.BCrypt;

/**
 * Key encrypter hashing keys with BCrypt using a fixed salt and returning the result hex encoded, so equal keys
 * always produce equal encrypted keys.
 */
public final class HexFixedBCryptPropertiesKeyEncrypter implements PropertiesKeyEncrypter
{

    /**
     * BCrypt cost (values between 4 and 31, speed/difficulty depending; 4 is fastest)
     */
    private static final int DEFAULT_BCRYPT_COST = 4;

    /**
     * fixed salt, stable throughout all runs of the program
     */
    private static final String HEX_SALT = "EBEDD84537CF938C78BD7C41784701DA";

    /**
     * @see #HEX_SALT
     */
    private static final byte[] SALT = new HexBinaryAdapter().unmarshal(HEX_SALT);

    @Override
    public String encryptKey(byte[] data)
    {
        return new HexBinaryAdapter().marshal(BCrypt.generate(data, SALT, DEFAULT_BCRYPT_COST));
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + HEX_SALT.hashCode();
        result = prime * result + Arrays.hashCode(SALT);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        return this == obj || (Objects.nonNull(obj) && this.getClass().equals(obj.getClass()));
    }

}
