package de.dalrefen.gov2.jca_provider.ocf.cards.epa;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECFieldElement;

/**
 * Helper class for conversion operations.
 *
 */
public class ConversionUtil
{
  /**
   * Convert integer to octet string.
   *
   * @param x integer to convert
   * @param l length of the octet string
   * @return octet string
   * @throws IllegalArgumentException if parameters are illegal
   */
  public static final byte[] I2OS(BigInteger x, int l) throws IllegalArgumentException
  {
    // check length and envelope sanity
    BigInteger lengthCheck = BigInteger.valueOf(256);
    // x must be below 256^l to fit into l bytes, and l below 1 is rejected. Example: l = 2 gives
    // the bound 65536.
    lengthCheck = lengthCheck.pow(l);

    // respect assertions as required
    if ((l < 1) || !(x.compareTo(lengthCheck) < 0))
    {
      throw new IllegalArgumentException("length " + l + " too short for representing " + x);
    }
    // loop and create array
    final byte[] retval = new byte[l];
    // Output is big-endian and left-padded with zero bytes. Example: x = 258, l = 4 gives 00 00 01
    // 02.
    for (int i = 0; i < retval.length; i++)
    {
      BigInteger bi = BigInteger.valueOf(256);
      bi = bi.pow(retval.length - 1 - i);
      retval[i] = x.divide(bi).byteValue();
      x = x.mod(bi);
    }
    return retval;
  }

  /**
   * Convert field element to octet string.
   *
   * @param fe field element
   * @return octet string of feField
   */
  public static final byte[] FE2OS(ECFieldElement fe)
  {
    return I2OS(fe.toBigInteger(), (fe.getFieldSize() + 7) / 8);
  }

  /**
   * Convert octet string to integer.
   *
   * @param os string
   * @return BigInteger
   * @throws IllegalArgumentException if parameters are illegal
   */
  public static final BigInteger OS2I(byte[] os)
      throws IllegalArgumentException
  {
    // check on null
    if (os == null)
    {
      throw new IllegalArgumentException("null array not permitted");
    }
    // Bytes are read as an unsigned big-endian value, so the result is never negative; an empty
    // string gives 0.
    return new BigInteger(1, os);
  }
}
