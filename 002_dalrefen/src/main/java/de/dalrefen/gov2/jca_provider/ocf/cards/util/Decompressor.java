package de.dalrefen.gov2.jca_provider.ocf.cards.util;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Recognises compressed data by a two-byte marker and inflates GZIP and ZLIB. ZIP is recognised
 * but never decompressed.
 */
public enum Decompressor {

    GZIP,
    UNKNOWN,
    ZIP,
    ZLIB;

    public static final int COMPRESSED_DATA_MAX_SEARCH_LENGTH = 10;
    public static final int INDEX_NO_COMPRESSED_DATA_FOUND = -1;
    private static final String ERROR_MESSAGE_SUFFIX_FAILED = " failed";

    private static final Log LOG = LogFactory.getLog(Decompressor.class);

    /**
     * Null input or fewer than two bytes gives false.
     */
    public static boolean containsCompressed(byte[] data) {
        boolean result = false;
        int dataLen = data == null ? 0 : data.length;

        if (data != null && dataLen > 1) {
            // search compressed data in raw data
            result = indexOfCompressed(data) >= 0;
        }
        return result;
    }

    public static Decompressor detectCompressor(byte[] data) {
        int dataLen = data == null ? 0 : data.length;
        Decompressor result = UNKNOWN;

        if (data != null && dataLen > 1) {
            int firstByte = toInt(data[0]);
            int secondByte = toInt(data[1]);
            result = detectCompressor(firstByte, secondByte);
        }
        return result;
    }

    public static Decompressor detectCompressor(int firstByte, int secondByte) {
        Decompressor result = UNKNOWN;

        // GZIP is tested first. The ZLIB test is the header checksum: the big-endian 16-bit value
        // must be a multiple of 31, and the low four bits of the first byte must give compression
        // method 8 (deflate). For example, 78 9C gives 30876 = 31 * 996. 00 00 is a multiple of 31
        // but gives method 0, so it does not match. The ZIP marker 50 4B gives 20555, which leaves
        // remainder 2, so it is not taken for ZLIB.
        if (firstByte == 0x1F && secondByte == 0x8B) {
            result = GZIP;
        } else if ((firstByte & 0x0F) == 8 && (firstByte * 256 + secondByte) % 31 == 0) {
            result = ZLIB;
        } else if (firstByte == 0x50 && secondByte == 0x4B) {
            result = ZIP;
        }
        return result;
    }

    /**
     * Null input, short input or input with no marker raises IOException. A ZIP marker also fails,
     * inside decompress.
     */
    public static byte[] findDecompress(String dataName, byte[] data) throws IOException {
        byte[] result;
        byte[] tmp = data;

        // search compressed data in raw data
        int compressedIdx = indexOfCompressed(tmp);

        // Bytes before the marker are dropped, so detectCompressor on the cut data sees the same
        // pair that the search found.
        if (compressedIdx >= 0) {
            // we have found compressed data, maybe there are some compressor
            // marks before, cut to start of compressed data
            if (compressedIdx > 0) {
                // remove the first idx bytes
                tmp = ByteUtil.subbytes(tmp, compressedIdx);
            }

            // detect the compressor
            Decompressor compression = detectCompressor(tmp);

            result = decompress(dataName, tmp, compression);
        } else {
            // no compressed data found
            throw new IOException("no compressed data found at raw data for " + dataName);
        }
        return result;
    }

    /**
     * Returns the first start of a recognised pair, or -1 for null input, fewer than two bytes or
     * no match. For ten or more bytes the last start checked is 9, whose pair is bytes 9 and 10.
     */
    public static int indexOfCompressed(byte[] data) {
        int result = INDEX_NO_COMPRESSED_DATA_FOUND;

        int dataLen = data == null ? 0 : data.length;
        if (data != null && dataLen > 1) {
            // each check reads two bytes, so stop one before the end
            for (int i = 0; i < Math.min(COMPRESSED_DATA_MAX_SEARCH_LENGTH, data.length - 1); i++) {
                int firstByte = toInt(data[i]);
                int secondByte = toInt(data[i + 1]);
                Decompressor tmp = detectCompressor(firstByte, secondByte);
                if (UNKNOWN != tmp) {
                    // found compressed data with this compressor at position i
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    private static byte[] decompress(String dataName, byte[] tmp, Decompressor compression)
            throws IOException {
        byte[] result;

        LOG.info("decompressing: " + compression);

        // decompressor
        switch (compression) {

            case GZIP:
                try (GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(tmp));
                        ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                    gzis.transferTo(baos);
                    // The whole output is hex-dumped at info level.
                    LOG.info("decompressed " + dataName + " using GZIP:\n" + HexUtil.dump(baos.toByteArray()));
                    result = baos.toByteArray();

                } catch (Exception e) {
                    throw new IOException("decompressing GZIP for " + dataName + ERROR_MESSAGE_SUFFIX_FAILED);
                }
                break;

            case ZIP:
                throw new IOException("decompressing " + dataName + ERROR_MESSAGE_SUFFIX_FAILED + ", ZIP not supported");

            case ZLIB:
                try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(tmp));
                        ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                    in.transferTo(baos);
                    LOG.info("decompressed " + dataName + " using ZLIB:\n" + HexUtil.dump(baos.toByteArray()));
                    result = baos.toByteArray();
                } catch (Exception e) {
                    throw new IOException("decompressing ZLIB for " + dataName + ERROR_MESSAGE_SUFFIX_FAILED);
                }

                break;

            default:
                throw new IOException("decompressing " + dataName + ERROR_MESSAGE_SUFFIX_FAILED);
        }

        return result;
    }

    /**
     * Maps a signed byte to 0..255. For example, (byte) 0x8B is -117 and becomes 139.
     */
    private static int toInt(byte b) {
        int i = b;
        if (i < 0) {
            i += 256;
        }
        return i;
    }

    /**
     *
     * @param dataName the name of the compressed data to decompress like
     * "IDCard.DG14" or "SmarCaf√© 4 publicDirectory". This is used for log
     * and error messages only and can be null or empty
     * @param data the compressed data to decompress
     * @return the decompressed data
     * @throws IOException if the data cannot be decompressed with this compressor
     */
    public byte[] decompress(String dataName, byte[] data) throws IOException {
        // Uses this constant regardless of the data's own header, and does not search for an
        // offset. UNKNOWN and ZIP always throw.
        byte[] result;

        result = decompress(dataName, data, this);

        return result;
    }

}
