package de.dalrefen.gov2.jca_provider.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypter implements Crypter
{

    public static final String ALGORITHM = "AES";

    private Cipher decipher;

    private Cipher encipher;

    private final SecretKey secretKey;

    /**
     * @see #newSecretKey(byte[], String)
     * @param key byte array source
     * @throws InvalidKeyException if <b>key</b> is invalid
     */
    public AESCrypter(byte[] key) throws InvalidKeyException
    {
        this(newSecretKey(key, ALGORITHM));
    }

    /**
     * @param secretKey encoded secret key
     * @throws InvalidKeyException if <b>secretKey</b> is invalid
     */
    public AESCrypter(SecretKey secretKey) throws InvalidKeyException
    {
        if (Objects.isNull(secretKey))
        {
            throw new IllegalArgumentException();
        }
        this.secretKey = secretKey;

        try
        {
            encipher = newSecretCipher(ALGORITHM, Cipher.ENCRYPT_MODE, this.secretKey);
            decipher = newSecretCipher(ALGORITHM, Cipher.DECRYPT_MODE, this.secretKey);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e)
        {}
    }

    /**
     * @param transformation algorithm (with padding)
     * @param opmode ENC/DEC
     * @param key secret key
     * @return new, initialized cipher suited for encryption/decryption
     * @throws NoSuchAlgorithmException if <b>transformation</b> does not exist
     * @throws NoSuchPaddingException if padding is not supported/does not exist
     * @throws InvalidKeyException if <b>key</b> is invalid
     */
    public static Cipher newSecretCipher(String transformation, int opmode, SecretKey key)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
    {

        Cipher result = Cipher.getInstance(transformation);
        result.init(opmode, key);
        return result;
    }

    /**
     * @param key secret key
     * @param algorithm must be valid standard encryption algorithm
     * @return secret key for <b>algorithm</b>
     */
    public static SecretKey newSecretKey(byte[] key, String algorithm)
    {

        return new SecretKeySpec(key, algorithm);
    }

    @Override
    public byte[] decrypt(byte[] encryptedData) throws IllegalBlockSizeException, BadPaddingException
    {

        check(encryptedData);
        return decipher.doFinal(encryptedData);
    }

    @Override
    public byte[] encrypt(byte[] data) throws IllegalBlockSizeException, BadPaddingException
    {

        check(data);
        return encipher.doFinal(data);
    }

    private void check(byte[] data)
    {

        if (Objects.isNull(data) || data.length == 0)
        {
            throw new IllegalArgumentException("invalid data");
        }
    }

}
