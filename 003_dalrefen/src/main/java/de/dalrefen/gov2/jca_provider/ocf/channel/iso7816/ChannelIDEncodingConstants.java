package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

/**
 * contains mask and other values to be used to perform for 4-bit channel ID
 * encoding referncing ISO/IEC 7816-4 rules
 * 
 */
public interface ChannelIDEncodingConstants {

    /** default channel ID, for making card channel unused */
    int DEFAULT_CHANNEL_ID = 0;

    /** minimum ISO/IEC 7816-4 logical channel ID */
    int MINIMUM_CHANNEL_ID = 0;

    /** maximum ISO/IEC 7816-4 logical channel ID */
    int MAXIMUM_CHANNEL_ID = 19;

    /** minimum logical channel ID, if ID are encoded as part of first interindustry class byte */
    int MINIMUM_CHANNEL_ID_FIRST_INTERINDUSTRY = MINIMUM_CHANNEL_ID;

    /** maximum logical channel ID, if ID are encoded as part of first interindustry class byte */
    int MAXIMUM_CHANNEL_ID_FIRST_INTERINDUSTRY = 3;

    /** minimum logical channel ID, if ID are encoded as part of further interindustry class byte */
    int MINIMUM_CHANNEL_ID_FURTHER_INTERINDUSTRY = 4;

    /** maximum logical channel ID, if ID are encoded as part of further interindustry class byte */
    int MAXIMUM_CHANNEL_ID_FURTHER_INTERINDUSTRY = 19;

    /** bit mask selecting channel ID for firs interindustry class */
    byte CHANNEL_ID_MASK_FIRST_INTERINDUSTRY = (byte) 0x03;

    /** bit mask selecting class bytes, if channel ID for first interindustry is used */
    byte CHANNEL_ID_MASK_COMPLEMENT_FIRST_INTERINDUSTRY = (byte) 0xFC;

    /** bit mask selecting channel ID for further interindustry class */
    byte CHANNEL_ID_MASK_FURTHER_INTERINDUSTRY = (byte) 0x0F;

    /** bit mask selecting class bytes, if channel ID for further interindustry is used*/
    byte CHANNEL_ID_MASK_COMPLEMENT_FURTHER_INTERINDUSTRY = (byte) 0xF0;
}
