package de.dalrefen.common;

import java.lang.annotation.Annotation;

/**
 * Util class for arbitrary simple techniques
 * 
 *
 */
public final class Util {

    /**
     * private constructor to prevent its instantiation.
     */
    private Util() {
        // nothing to do
    }

    /**
     * searches a given class, its interfaces and all its super classes for an annotation
     * 
     * @throws IllegalArgumentException gets thrown in case <code>c</code> or
     *                                  <code>annotationClass</code> argument is
     *                                  <code>null</code>
     */
    public static <T extends Annotation> T findAnnotation( final Class<?> c, final Class<T> annotationClass )
            throws IllegalArgumentException {
        T result = null;

        if ( c == null ) {
            throw new IllegalArgumentException( "Class not permitted as null" );
        }
        if ( annotationClass == null ) {
            throw new IllegalArgumentException( "Annotation not permitted as null" );
        }

        Class<?> tmp = c;
        // The search order is the class itself, then each of its interfaces recursively and depth
        // first, then the superclass; the first hit wins. For an interface the superclass is null,
        // so recursion covers only the interface and its superinterfaces.
        while ( tmp != null && result == null ) {
            result = tmp.getAnnotation( annotationClass );
            if ( result != null ) {
                break;
            }

            final Class<?>[] interfaces = tmp.getInterfaces();
            if ( interfaces != null ) {
                for ( Class<?> i : interfaces ) {
                    result = findAnnotation( i, annotationClass );
                    if ( result != null )
                        break;
                }
            }

            if ( result == null ) {
                tmp = tmp.getSuperclass();
            }
        }

        // The result is null when no class or interface in the hierarchy carries the annotation.
        return result;
    }
}
