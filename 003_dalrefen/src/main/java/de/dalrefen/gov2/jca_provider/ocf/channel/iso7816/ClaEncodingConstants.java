package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

/**
 * helping structure for class encoding and bit masks following ISO/IEC 7816-4
 * encoding rules /patterns
 * 
 */
public interface ClaEncodingConstants {

    /** name used for first interindustry CLA encoding case */
    String NAME_FIRST_INTERINDUSTRY_ENCODING = "First Interindustry";

    /** name used for further interindustry CLA encoding case */
    String NAME_FURTHER_INTERINDUSTRY_ENCODING = "Further Interindustry";

    /** byte value, which indicates a further interindustry CLA encoding used */
    byte FURTHER_INDUSTRY_INDICATION_VALUE = (byte) 0x40;

    /** bit mask to get first bits to identify further industry indication */
    byte FURTHER_INDUSTRY_BIT_MASK = (byte) 0xC0;

    /** byte value, which indicates a first interindustry CLA encoding used */
    byte FIRST_INDUSTRY_INDICATION_VALUE = (byte) 0x00;

    /** bit mask to get first bits to identify first industry indication */
    byte FIRST_INDUSTRY_BIT_MASK = (byte) 0xE0;

}
