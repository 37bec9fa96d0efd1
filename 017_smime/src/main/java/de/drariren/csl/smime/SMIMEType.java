package de.drariren.csl.smime;

/**
 * Enum which contains the subtypes of SMIME.
 * 
 */
public enum SMIMEType {

    ENVELOPED_DATA("enveloped-data"),

    SIGNED_DATA("signed-data"),

    CERTS_ONLY("certs-only"),

    COMPRESSED_DATA("compressed-data");

    private String type;

    private SMIMEType(String type) {
        this.type = type;
    }

    /**
     * Retrieve the {@link SMIMEType} instance of given string.
     * 
     * @param typeName the type name as {@link String}
     * @return the {@link SMIMEType}
     */
    public static SMIMEType fromTypeName(String typeName) {
        for (SMIMEType t : SMIMEType.values()) {
            // Case is ignored, so "Signed-Data" maps to SIGNED_DATA; a null name matches nothing.
            if (t.type.equalsIgnoreCase(typeName)) {
                return t;
            }
        }

        // Unknown or null names throw rather than returning null.
        throw new IllegalArgumentException("No enum constant found for type name '" + typeName + "'!");
    }
}
