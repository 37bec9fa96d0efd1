package de.dalrefen.common.system;

/**
 * Different versions.
 */
public enum VersionEnum {

    /**
     * ORDINAL_ALL and ORDINAL_VERSION1 come from declaration order, so inserting a constant shifts
     * them.
     */
    ALL("all"),
    VERSION_1_0("version 1.0")
    ;

    /** Static alias constant for {@link #ordinal()} value of {@link #ALL} element. */
    public static final int ORDINAL_ALL = ALL.ordinal();
    /** Static alias constant for {@link #ordinal()} value of {@link #VERSION_1_0} element. */
    public static final int ORDINAL_VERSION1 = VersionEnum.VERSION_1_0.ordinal();

    private String name = null;

    /**
     * enum constructor.
     * @param _name Name of the system version.
     */
    private VersionEnum(final String _name) {
        this.name = _name;
    }

    /**
     * @return name of the version.
     */
    public final String getName() {
        return name;
    }

}
