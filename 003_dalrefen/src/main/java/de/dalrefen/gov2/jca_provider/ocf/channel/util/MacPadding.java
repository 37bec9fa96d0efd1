package de.dalrefen.gov2.jca_provider.ocf.channel.util;

/**
 * retailMAC applies this padding and rejects any output that is not a multiple of 8 bytes.
 */
public interface MacPadding {

    /**
      * Padding of data with pad symbols. Returns the result padded but leaves
      * the <i>data</i> unchanged.<br>
      * 
      * @param data input data.
      * @return padded data.
      * @throws IllegalArgumentException
      *             when invalid data for padding has been given.
      */
    byte[] pad(byte[] data) throws IllegalArgumentException;

}
