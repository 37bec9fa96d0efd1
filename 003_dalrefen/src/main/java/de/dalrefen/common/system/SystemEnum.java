/*
 * Lists known operating systems with a display name and a group, detects the running one by
 * matching those names against the os.name property, and filters constants by group. Detection
 * takes the first match in declaration order, so the order of constants decides the result.
 */
package de.dalrefen.common.system;

import de.dalrefen.common.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Different operation systems.
 */
public enum SystemEnum {

    /**
     * ALL has group ALL, so getSystemsByGroup returns it only when asked for SystemGroup.ALL.
     */
    ALL("all", SystemGroup.ALL),
	WINDOWS_10("Windows 10", SystemGroup.WINDOWS),
	WINDOWS_8_1("Windows 8.1", SystemGroup.WINDOWS),
	WINDOWS_8("Windows 8", SystemGroup.WINDOWS),
	WINDOWS_7("Windows 7", SystemGroup.WINDOWS),
	WINDOWS_VISTA("Windows Vista", SystemGroup.WINDOWS),
	WINDOWS_XP("Windows XP", SystemGroup.WINDOWS),
	WINDOWS_2000("Windows 2000", SystemGroup.WINDOWS),
	WINDOWS_NT("Windows NT", SystemGroup.WINDOWS),
	WINDOWS_ME("Windows ME", SystemGroup.WINDOWS),
    WINDOWS_98("Windows 98", SystemGroup.WINDOWS),
    WINDOWS_95("Windows 95", SystemGroup.WINDOWS),
    WINDOWS_SERVER_2008("Windows Server 2008", SystemGroup.WINDOWS),
    WINDOWS_SERVER_2003("Windows Server 2003", SystemGroup.WINDOWS),
    WINDOWS_2003_SERVER("Windows 2003 Server", SystemGroup.WINDOWS),
	/**
	 * Placed before WINDOWS_SERVER_2012 because "Windows Server 2012 R2" also contains "Windows
	 * Server 2012", and the first match wins.
	 */
	WINDOWS_SERVER_2012_R2("Windows Server 2012 R2", SystemGroup.WINDOWS),
    WINDOWS_SERVER_2012("Windows Server 2012", SystemGroup.WINDOWS),
    /**
     * Kept last among Windows entries, since "Windows" is contained in every Windows name and
     * would otherwise shadow the specific versions.
     */
    WINDOWS_UNKNOWN("Windows", SystemGroup.WINDOWS),
	
	LINUX("Linux", SystemGroup.LINUX),
	
	MACOS("Mac OS", SystemGroup.MACOS)
    ;
	
	public static enum SystemGroup {
		ALL,
		WINDOWS,
		LINUX,
		MACOS
	}
	
	/**
	 * Stores ordinals, not constants, so inserting or reordering constants changes these numbers.
	 */
	public static final List<Integer> WINDOWS_ALL = 
			Collections.unmodifiableList(
				ListUtil.toList(new int[] {
						WINDOWS_SERVER_2012_R2.ordinal(),
						WINDOWS_SERVER_2012.ordinal(),
						WINDOWS_10.ordinal(),
						WINDOWS_8_1.ordinal(),
						WINDOWS_8.ordinal(),
						WINDOWS_7.ordinal(),
						WINDOWS_VISTA.ordinal(),
						WINDOWS_XP.ordinal(),
						WINDOWS_2000.ordinal(),
						WINDOWS_NT.ordinal(),
						WINDOWS_ME.ordinal(),
						WINDOWS_98.ordinal(),
						WINDOWS_95.ordinal(),
						WINDOWS_SERVER_2008.ordinal(),
						WINDOWS_SERVER_2003.ordinal(),
						WINDOWS_2003_SERVER.ordinal(),
						WINDOWS_UNKNOWN.ordinal()
						}));

	public static final String SYSTEM_PROPERTY_KEY_OS_NAME = "os.name";

    private String name = null;
    private SystemGroup group = null;

    /**
     * enum constructor.
     * 
     * @param _name name of the operation system.
     */
    SystemEnum(String _name, SystemGroup _group) {
        this.name = _name;
        this.group = _group;
    }

    /**
     * @return name of the operation system.
     */
    public final String getName() {
        // For ALL the name comes from the running system, or the raw os.name text when no constant
        // matches.
        if(this.ordinal() == ALL.ordinal()) {
        	SystemEnum current = SystemEnum.getCurrentSystem();
        	if(current == null) {
        		return System.getProperty(SYSTEM_PROPERTY_KEY_OS_NAME);
        	}
        	return current.getName();
        }
        return this.name;
    }
    
    /**
     * @return current system
     */
    public static SystemEnum getCurrentSystem() {
    	String osName = System.getProperty(SYSTEM_PROPERTY_KEY_OS_NAME);
    	
    	for(SystemEnum value : values()) {
    		// Case-sensitive substring test; os.name "Windows 10" matches WINDOWS_10 before
    		// WINDOWS_UNKNOWN is reached.
    		if(osName.contains(value.name)) {
    			return value;
    		}
    	}
    	
    	return null;
    }
    
    public final SystemGroup getGroup() {
    	return this.group;
    }
    
    public static SystemEnum[] getSystemsByGroup(SystemGroup group) {
    	// Returns every constant, ALL included; LINUX, for example, yields one element.
    	if(SystemGroup.ALL == group) {
    		return values();
    	}
    	
    	List<SystemEnum> result = new ArrayList<SystemEnum>();
    	for(SystemEnum se : values()) {
    		if(se.getGroup() == group) {
    			result.add(se);
    		}
    	}
    	
    	return result.toArray(new SystemEnum[0]);
    }
}
