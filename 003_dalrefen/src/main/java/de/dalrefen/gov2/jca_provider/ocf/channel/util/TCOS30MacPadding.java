/*
 * Pads MAC input with zero bytes to eight-byte blocks by delegating to SMUtil.padToBlocksize.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel.util;

public class TCOS30MacPadding implements MacPadding{
	public static final int BLOCK_SIZE = 8;
	public static final byte PAD_BYTE = 0x00;
	
	public byte[] pad(byte[] data){
		return SMUtil.padToBlocksize(data, PAD_BYTE, BLOCK_SIZE);
	}
}
