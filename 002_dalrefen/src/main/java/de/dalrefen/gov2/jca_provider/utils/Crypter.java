package de.dalrefen.gov2.jca_provider.utils;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Generic de-/encrypter (single param & return)
 */
public interface Crypter
{

    /**
     * @param data data to be encrypted
     * @return encrypted data
     * @throws IllegalBlockSizeException if <b>data</b> length does not match expected block size
     * @throws BadPaddingException on illegal padding
     */
    byte[] encrypt(byte[] data) throws IllegalBlockSizeException, BadPaddingException;

    /**
     * @param data data to be decrypted
     * @return decrypted data
     * @throws IllegalBlockSizeException if <b>data</b> length does not match expected block size
     * @throws BadPaddingException on illegal padding
     */
    byte[] decrypt(byte[] data) throws IllegalBlockSizeException, BadPaddingException;

}
