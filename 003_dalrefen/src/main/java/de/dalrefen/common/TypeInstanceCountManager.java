package de.dalrefen.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Instance Manager Object that contain Information about 
 * instances that are permitted per type
 * 
 * It provides {@link TypeInstanceCountManager#setInstanceLimit(Class, Integer)} and {@link TypeInstanceCountManager#getInstanceLimit(Class)} 
 * to configure and requested limit per Type.
 * By default one Instance is permitted per Type.
 * 
 */
public final class TypeInstanceCountManager {

    /**
     * as a specific limit of instances per type can be configured,<br>
     * <code>DEFAULT_LIMIT</code> indicate default behaviour.
     */
    public static final int      DEFAULT_LIMIT  = 1;

    /**
     * indicate there is no limit of amount of instances per type
     */
    public static final Integer  LIMIT_NONE     = 0;

    /**
     * internal holder instance for limit counts per type
     */
    private Map<Class<?>, Integer> mapTypeInstanceCount = new LinkedHashMap<Class<?>, Integer>();

    /**
     * private singelton pattern
     */
    private static TypeInstanceCountManager singleton = null;

    /**
     * private singleton constructor
     */
    private TypeInstanceCountManager() {
        // nothing to do
    }

    /**
     * returns an initialized {@link TypeInstanceCountManager} singelton
     */
    public static synchronized TypeInstanceCountManager getManager() {
        // Lazy creation is guarded by the class lock, so concurrent first calls still share one
        // instance.
        if (singleton == null)
            singleton = new TypeInstanceCountManager();
        return singleton;
    }

    /**
     * set a count limit for a specific Type
     * 
     * if <code>count</code> is <code>null</code> the default value is set for this type 
     * 
     * @throws IllegalArgumentException gets thrown in case the <code>count</code> parameter is invalid
     */
    public synchronized void setInstanceLimit( final Class<?> typeClass, final Integer count ) throws IllegalArgumentException {
        // Removing the entry restores lookup through the hierarchy: the type then gets a
        // superclass or interface limit, or DEFAULT_LIMIT.
        if ( count == null ) {
            // default value applies when no entry exists
            mapTypeInstanceCount.remove( typeClass );
            return;
        }

        final int countValue = count.intValue();

        // 0 (LIMIT_NONE, unlimited) is accepted; only negative counts are rejected.
        if ( countValue < LIMIT_NONE ) {
            throw new IllegalArgumentException( "count must be greater than " + LIMIT_NONE + " (limit none '" + LIMIT_NONE + "' indicate unlimited count of instances)" );
        }

        // The limit is stored for this exact class; subclasses and implementors pick it up through
        // getInstanceLimit.
        mapTypeInstanceCount.put( typeClass, count );
    }

    /**
     * Returns the maximum amount of permitted instances for that given <code>typeClass</code>
     * If no explicit specification found the default limit value is returned. 
     */
    public synchronized int getInstanceLimit( final Class<?> typeClass ) {
        if ( typeClass == null ) {
            return DEFAULT_LIMIT;
        }

        Integer mapInstanceCount = null;

        // Search in loop from the given class up to its super classes
        Class<?> lCurrentClass = typeClass;

        do {
            mapInstanceCount = mapTypeInstanceCount.get( lCurrentClass );
            if ( mapInstanceCount != null ) {
                return mapInstanceCount.intValue();
            }
            lCurrentClass = lCurrentClass.getSuperclass();
        } while ( !Object.class.equals( lCurrentClass ) && ( lCurrentClass != null ) );

        // End of search. Nothing found and now looking to do the same on the interfaces.
        for ( Class<?> interfaceClass : ClassUtil.getAllInterfaces( typeClass ) ) {
            // The first interface with an entry wins, in the order getAllInterfaces returns.
            mapInstanceCount = mapTypeInstanceCount.get( interfaceClass );
            if ( mapInstanceCount != null ) {
                return mapInstanceCount.intValue();
            }
        }

        return DEFAULT_LIMIT;
    }

    /**
     * public interface to reset the internal state of 
     * {@link TypeInstanceCountManager}
     */
    public synchronized void reset() {
        mapTypeInstanceCount.clear();
    }
}
