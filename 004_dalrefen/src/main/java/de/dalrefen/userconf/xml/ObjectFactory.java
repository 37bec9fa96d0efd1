package de.dalrefen.userconf.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the de.dalrefen.userconf.xml package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used 
     * to create new instances of schema derived classes 
     * for package: de.dalrefen.userconf.xml
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of 
     * {@link UserConfiguration }
     * 
     */
    public UserConfiguration createUserConfiguration() {
        // Because of @XmlRegistry, JAXB takes this class as the registry for the package's types.
        // Every method here returns a new instance with all fields at their Java defaults. Nothing
        // is cached or shared, so the caller owns what it gets.
        return new UserConfiguration();
    }

    /**
     * Create an instance of 
     * {@link SCConfiguration }
     * 
     */
    public SCConfiguration createSCConfiguration() {
        return new SCConfiguration();
    }

    /**
     * Create an instance of 
     * {@link DriversType }
     * 
     */
    public DriversType createDriversType() {
        return new DriversType();
    }

    /**
     * Create an instance of 
     * {@link DriverType }
     * 
     */
    public DriverType createDriverType() {
        return new DriverType();
    }

    /**
     * Create an instance of 
     * {@link NativesType }
     * 
     */
    public NativesType createNativesType() {
        return new NativesType();
    }

    /**
     * Create an instance of 
     * {@link NativeType }
     * 
     */
    public NativeType createNativeType() {
        return new NativeType();
    }

    /**
     * Create an instance of 
     * {@link NativeOSType }
     * 
     */
    public NativeOSType createNativeOSType() {
        return new NativeOSType();
    }

    /**
     * Create an instance of 
     * {@link NativeArchType }
     * 
     */
    public NativeArchType createNativeArchType() {
        return new NativeArchType();
    }

    /**
     * Create an instance of 
     * {@link LibraryType }
     * 
     */
    public LibraryType createLibraryType() {
        return new LibraryType();
    }

    /**
     * Create an instance of 
     * {@link HashTypes }
     * 
     */
    public HashTypes createHashTypes() {
        return new HashTypes();
    }

    /**
     * Create an instance of 
     * {@link HashType }
     * 
     */
    public HashType createHashType() {
        return new HashType();
    }

    /**
     * Create an instance of 
     * {@link RefsNative }
     * 
     */
    public RefsNative createRefsNative() {
        return new RefsNative();
    }

    /**
     * Create an instance of 
     * {@link RefsNatives }
     * 
     */
    public RefsNatives createRefsNatives() {
        return new RefsNatives();
    }

    /**
     * Create an instance of 
     * {@link TerminalsType }
     * 
     */
    public TerminalsType createTerminalsType() {
        return new TerminalsType();
    }

    /**
     * Create an instance of 
     * {@link TerminalType }
     * 
     */
    public TerminalType createTerminalType() {
        return new TerminalType();
    }

    /**
     * Create an instance of 
     * {@link DisplayType }
     * 
     */
    public DisplayType createDisplayType() {
        return new DisplayType();
    }

    /**
     * Create an instance of 
     * {@link Types }
     * 
     */
    public Types createTypes() {
        return new Types();
    }

    /**
     * Create an instance of 
     * {@link BaseType }
     * 
     */
    public BaseType createBaseType() {
        // BaseType is concrete, so a plain base instance can be created as well as the four types
        // listed in its @XmlSeeAlso.
        return new BaseType();
    }

    /**
     * Create an instance of 
     * {@link PCSCType }
     * 
     */
    public PCSCType createPCSCType() {
        return new PCSCType();
    }

    /**
     * Create an instance of 
     * {@link CTAPIType }
     * 
     */
    public CTAPIType createCTAPIType() {
        return new CTAPIType();
    }

    /**
     * Create an instance of 
     * {@link CTAPISetTypes }
     * 
     */
    public CTAPISetTypes createCTAPISetTypes() {
        return new CTAPISetTypes();
    }

    /**
     * Create an instance of 
     * {@link CTAPISetType }
     * 
     */
    public CTAPISetType createCTAPISetType() {
        return new CTAPISetType();
    }

    /**
     * Create an instance of 
     * {@link SICCTType }
     * 
     */
    public SICCTType createSICCTType() {
        return new SICCTType();
    }

    /**
     * Create an instance of 
     * {@link OCFType }
     * 
     */
    public OCFType createOCFType() {
        return new OCFType();
    }

    /**
     * Create an instance of 
     * {@link RefsTerminal }
     * 
     */
    public RefsTerminal createRefsTerminal() {
        return new RefsTerminal();
    }

    /**
     * Create an instance of 
     * {@link RefsTerminals }
     * 
     */
    public RefsTerminals createRefsTerminals() {
        return new RefsTerminals();
    }

    /**
     * Create an instance of 
     * {@link VendorType }
     * 
     */
    public VendorType createVendorType() {
        // A type added to this package needs a matching method here. Otherwise a JAXB context
        // built from the package will not know it unless a type it already knows refers to it.
        return new VendorType();
    }

}
