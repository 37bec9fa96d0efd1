package de.dalrefen.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * tools for creating proxy instances that performs some type checks.
 * <ul>
 * <li>if interface type define exception declarations, it also have to define the exception 
 *     {@link InvocationTargetException}</li>
 * <li>proxy can only created for interfaces, not for concrete classes!</li>
 * </ul>
 */
public final class ProxyUtil {

    /**
     * prefix name of setter method with java beans 
     */
    public static final String               METHOD_NAME_PREFIX_SETTER = "set";

    /**
     * create proxy for the received instance implementing a given interface provided as method argument
     *
     * @param interfaceClass  the interface class that is used as if it is just from that instance
     * @param instance        implementation for proxy
     *
     * @throws IllegalArgumentException gets thrown in case the interface is no interface or has declared checked exceptions
     *                                   without the help of {@link InvocationTargetException}.
     *                                   You can't pass checked exceptions without help of {@link InvocationTargetException} over a proxy.
     *                                   So <code>getProxy</code> can only be called with secure interfaces.
     */
    public static <T> T getProxy( final Class<T> interfaceClass, final T instance ) throws IllegalArgumentException {
        AssertUtil.notNull( interfaceClass, "interface class" );
        AssertUtil.notNull( instance, "instance" );
        // checks for interface class
        checkInterfaceClass( interfaceClass );

        // The proxy implements every interface the instance's class declares directly, plus
        // interfaceClass, and is defined in the instance's class loader.
        Object proxy = Proxy.newProxyInstance( instance.getClass().getClassLoader(), proxyInterfaces( instance.getClass(), interfaceClass ),
                                               new InvocationHandler() {

                                                    @Override
                                                    public Object invoke( @SuppressWarnings( "unused" ) final Object notUsedInstance,
                                                                          final Method method, final Object[] parameters ) throws IllegalAccessException, InvocationTargetException {
                                                        // The proxy argument is ignored; every call,
                                                        // including equals, hashCode and toString, is
                                                        // forwarded to the wrapped instance.
                                                        return invokeInt( instance, method, parameters );
                                                    }
                                               } );

        return interfaceClass.cast( proxy );
    }

    /**
     * simple internal method to implement proxy functionality
     */
    @SuppressWarnings( { "synthetic-access", "unused" } )
    static <T> Object invokeInt( final T instance, final Method method, final Object[] parameters ) throws IllegalAccessException, InvocationTargetException {
        try {
            // Method.invoke wraps anything the target throws in an InvocationTargetException.
            return method.invoke( instance, parameters );
        } catch ( InvocationTargetException e ) {
            // Unchecked exceptions are rethrown so the caller sees them as from a direct call.
            // Checked exceptions and Errors stay wrapped, which is why methods declaring checked
            // exceptions must also declare InvocationTargetException; otherwise the proxy turns it
            // into an UndeclaredThrowableException.
            if ( RuntimeException.class.isInstance( e.getCause() ) ) {
                // explicitly unwrap RuntimeExceptions
                throw RuntimeException.class.cast( e.getCause() );
            }
            // Exception 'e' contain a Checked Exception
            // and is used here to notify caller about it
            throw e;
        }
    }

    /**
     * create proxy for the received instance implementing a given interface provided as method argument,
     * but setter methods are rejected (in order to enhance an additional security)
     * 
     * <pre>
     * public interface IMyBean {
     * 
     *     int getCount();
     * 
     *     String getEmail();
     * 
     *     void setEmail(String email)
     * }
     * 
     * public class ClassImplementingIBean implements IMyBean {
     * 
     *     private int count = 100;
     * 
     *     private String email;
     * 
     *     ... usual implementation of interface
     * }
     * 
     * ClassImplementingIBean object = new ClassImplementingIBean();
     * 
     * // proxy rejecting setter methods
     * IMyBean unmodifiableProxy = ProxyUtil.getUnmodifableProxy ( IMyBean.class, object );
     * 
     * unmodifiableProxy.getCount();
     * unmodifiableProxy.getEmail();
     * 
     * // UnsupportedOperationException gets thrown
     * // because the method `setEmail` is not accepted by the proxy
     * unmodifiableProxy.setEmail("new value");
     * </pre>
     * 
     * @param interfaceClass  the interface class that is used as if it is just from that instance
     * @param instance        implementation for proxy
     * 
     * @throws IllegalArgumentException gets thrown in case the interface is no interface or has declared checked exceptions
     *                                   without the help of {@link InvocationTargetException}.
     *                                   You can't pass checked exceptions without help of {@link InvocationTargetException} over a proxy.
     *                                   So <code>getUnmodifableProxy</code> can only be called with secure interfaces.
     */
    public static <T> T getUnmodifableProxy( final Class<T> interfaceClass, final T instance ) throws IllegalArgumentException {
        AssertUtil.notNull( interfaceClass, "interface class" );
        AssertUtil.notNull( instance, "instance" );
        // checks for interface class
        checkInterfaceClass( interfaceClass );

        Object proxy = Proxy.newProxyInstance( instance.getClass().getClassLoader(), proxyInterfaces( instance.getClass(), interfaceClass ),
                                               new InvocationHandler() {

                                                    @Override
                                                    @SuppressWarnings( { "synthetic-access", "unused" } )
                                                    public Object invoke( final Object notUsedInstance, final Method method,
                                                                          final Object[] parameters ) throws IllegalAccessException, InvocationTargetException {
                                                        // This matches on the name prefix alone, so methods
                                                        // named e.g. settle or setup are rejected as well,
                                                        // whatever their parameters. The check runs before
                                                        // delegation, so the instance never sees the call.
                                                        if ( method.getName().startsWith( ProxyUtil.METHOD_NAME_PREFIX_SETTER ) ) {
                                                            // setters are not permitted, Exception gets thrown for
                                                            // every method starting with the setter prefix
                                                            throw new UnsupportedOperationException( "unmodifiable proxy instance can not be changed" );
                                                        }

                                                        return invokeInt( instance, method, parameters );
                                                    }
                                               } );

        return interfaceClass.cast( proxy );
    }

    /**
     * interfaces declared directly by the instance class, plus the requested interface if missing
     */
    private static Class<?>[] proxyInterfaces( final Class<?> instanceClass, final Class<?> interfaceClass ) {
        final Class<?>[] declared = instanceClass.getInterfaces();
        if ( Arrays.asList( declared ).contains( interfaceClass ) ) {
            return declared;
        }
        final Class<?>[] result = Arrays.copyOf( declared, declared.length + 1 );
        result[declared.length] = interfaceClass;
        return result;
    }

    /**
     * little utility method to check the interface that is used to create a corresponding proxy
     */
    private static <T> void checkInterfaceClass( final Class<T> interfaceClass ) throws IllegalArgumentException {
        if ( ! interfaceClass.isInterface() ) {
            throw new IllegalArgumentException( "proxy only can be created for an interface" );
        }

        final List<Class<?>> listInterfaces = ClassUtil.getAllInterfaces( interfaceClass );

        boolean allRuntimeExceptions;

        if ( CollectionUtil.notNullOrEmpty( listInterfaces ) ) {
            for ( Class<?> intClass : listInterfaces ) {
                // getMethods on an interface also lists the methods inherited from its
                // superinterfaces.
                for ( Method m : intClass.getMethods() ) {
                    List<Class<?>> listExceptions = Arrays.asList( m.getExceptionTypes() );
                    // This is reset for each method; a method without a throws clause counts as
                    // declaring only runtime exceptions.
                    allRuntimeExceptions = true;
                    if ( CollectionUtil.notNullOrEmpty( listExceptions ) ) {
                        for ( Class<?> exceptionClass : listExceptions ) {
                            // An Error subclass in the throws clause is not a RuntimeException, so
                            // it also requires InvocationTargetException.
                            if ( ! RuntimeException.class.isAssignableFrom( exceptionClass ) ) {
                                allRuntimeExceptions = false;
                                break;
                            }
                        }
                    }
                    // f() throws IOException is rejected. f() throws IOException,
                    // InvocationTargetException is accepted, and so is f() throws
                    // IllegalStateException. The first offending method aborts the whole check.
                    if ( ! allRuntimeExceptions
                            && ( ! listExceptions.contains( InvocationTargetException.class ) ) ) {
                        throw new IllegalArgumentException( "every method defining Exceptions that are not RuntimeException must define also InvocationTargetException to work correctly as proxy, incorrect interface '"
                                                                + intClass
                                                                + "' at method '"
                                                                + m.getName()
                                                                + "("
                                                                + Arrays.asList( m.getParameterTypes() )
                                                                + ") throws "
                                                                + listExceptions );
                    }
                }
            }
        }
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ProxyUtil() {
        // nothing to do
    }
}
