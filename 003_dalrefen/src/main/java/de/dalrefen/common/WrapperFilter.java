/*
 * Adapts another filter by calling one of its methods reflectively: accept casts the object to
 * that method's first parameter type, invokes it on the wrapped filter and accepts only on a
 * Boolean true result.
 */
package de.dalrefen.common;

import java.lang.reflect.Method;

/**
 * filter delegating the acceptance check to a method of another filter via reflection
 */
class WrapperFilter<E> implements Filter<E> {
    private final Class<E> filterTypeClass;
    
    private final Filter<?> filter;

    private final Method m;

    public WrapperFilter(Class<E> filterTypeClass, Filter<?> filter, Method m) {
        this.filterTypeClass = filterTypeClass;
        this.filter = filter;
        this.m = m;
    }

    @Override
    public boolean accept(E object) {
        boolean result = false;
        try {
            final Object tmp = m.invoke(filter, m.getParameterTypes()[0].cast(object));
            if ( Boolean.class.isInstance( tmp ) )
                result = Boolean.class.cast( tmp );
        } catch (Exception e) {
            // Any exception, such as a failed cast or a method without parameters, rejects the
            // object.
            result = false;
        }
        return result;
    }

    @Override
    public Class<E> getFilterClass() {
        return filterTypeClass;
    }
}
