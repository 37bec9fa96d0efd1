package de.dalrefen.common;

import de.dalrefen.common.constants.Constants;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Some {@link Class} helpers
 * 
 */
public final class ClassUtil {

    /** {@link Logger} */
    public static final Logger LOG =  Logger.getLogger( ClassUtil.class );

    /**
     * Hides return Class and Throwed exceptions will be ignored.
     * Warning, exceptions are hidden, this means return null on failure.
     * 
     * @param  name of class
     * 
     * @return returns the {@link Class} for the specified name, or null when the class was not found
     */
    public static Class< ? > forNameWithoutException(final String name) {
        
        // An empty name throws; only ClassNotFoundException turns into null. Class.forName also
        // initializes the class.
        AssertUtil.notNullOrEmpty(name, "name of Class");
        
        Class<?> result = null;
        try {
            result = Class.forName(name);
        } catch (ClassNotFoundException e) {
            ClassUtil.LOG.error(e);
        }
        
        return result;
    }
    
    /**
     * hidden constructor.
     * 
     * The way to access this class in the works with static methods only.
     */
    private ClassUtil() {
    }

    /**
     * create a new instance
     * 
     * @param  <T>                   the Type which will be instantiate
     * @param  clazz                 class which will be instantiate
     * @param  constructorClasses    array with classes as parameters for instantiate, must match with {@link constructorArguments}
     * @param  constructorArguments  array with objects as parameters for instantiate, must match with {@link constructorClasses}
     * 
     * @return new instantiated Object with specified properties
     * 
     * @throws IllegalArgumentException when parameter not match
     * @throws IllegalAccessException when method with constructorClasses is not accessible or other sorts of instantiating failed
     */
    public static <T> T newInstance(final Class<T>   clazz,
                                    final Class<?>[] constructorClasses,
                                    final Object[]   constructorArguments) throws IllegalAccessException, IllegalArgumentException{
      
      // Checks first, so a type or count mismatch is reported as IllegalArgumentException, not as
      // a reflection failure.
      newInstanceCheck(clazz, constructorClasses, constructorArguments);
      
      T result     = null;
      
      try {
        // getConstructor finds public constructors only, while the check uses
        // getDeclaredConstructor; a non-public constructor passes the check and then fails here as
        // IllegalAccessException.
        final Constructor<T> c = clazz.getConstructor(constructorClasses);
        result = c.newInstance(constructorArguments);
      } catch (SecurityException e) {
        // Every reflection failure is rethrown as IllegalAccessException with the original as
        // cause; when the constructor itself threw, it is the cause of that cause.
        final IllegalAccessException iae = new IllegalAccessException("creating instance failed: "+e.getMessage());
        iae.initCause(e);
        throw iae;
      } catch (NoSuchMethodException e) {
        final IllegalAccessException iae = new IllegalAccessException("creating instance failed: "+e.getMessage());
        iae.initCause(e);
        throw iae;
      } catch (InvocationTargetException e) {
        final IllegalAccessException iae = new IllegalAccessException("creating instance failed: "+e.getMessage());
        iae.initCause(e);
        throw iae;
      } catch (InstantiationException e) {
        final IllegalAccessException iae = new IllegalAccessException("creating instance failed: "+e.getMessage());
        iae.initCause(e);
        throw iae;
      }
      
      return result;
    }
    
    /**
     * check parameter for {@link ClassUtil.newInstance}, throws {@link IllegalArgumentException} when parameters are not valid.
     * 
     * @param  <T>                   the Type which will be instantiate
     * @param  clazz                 class which will be instantiate
     * @param  constructorClasses    array with classes as parameters for instantiate, must match with {@link constructorArguments}
     * @param  constructorArguments  array with objects as parameters for instantiate, must match with {@link constructorClasses}
     * 
     * @throws IllegalArgumentException when parameter not match
     */
    private static <T> void newInstanceCheck(final Class<?>   clazz,
                                             final Class<?>[] constructorClasses,
                                             final Object[]   constructorArguments) throws IllegalArgumentException{
      
      // sanity parameterChecks
      AssertUtil.notNull(clazz, "Class");
      // Interfaces are rejected; an abstract class passes the check but fails at creation with
      // InstantiationException.
      AssertUtil.isTrue(!clazz.isInterface(), "Class.isInterface()");
      
      Class<?>[]     lConstructorClasses   = constructorClasses;
      Object[]       lConstructorArguments = constructorArguments;
      
      // A null array means no arguments, that is the no-arg constructor.
      if(ObjectUtil.isNull(lConstructorClasses)) {
        lConstructorClasses   = Constants.EMPTY_CLASS_ARRAY;
      }
      if(ObjectUtil.isNull(lConstructorArguments)) {
        lConstructorArguments = Constants.EMPTY_OBJECT_ARRAY;
      }
      
      AssertUtil.equals(lConstructorClasses.length, lConstructorArguments.length, "count of constructor Classes and arguments");
      for(int i = 0;i < lConstructorClasses.length;i ++) {
        AssertUtil.notNull(lConstructorClasses[i], "Constructor Class");
        // A null argument is accepted for any parameter type. isInstance is always false for
        // primitive classes such as int.class, so those are checked against their wrapper class.
        if(lConstructorArguments[i] != null && !wrap(lConstructorClasses[i]).isInstance(lConstructorArguments[i])){
          throw new IllegalArgumentException(
                  "error, type mismatch between constructor class and constructor argument, expected: "+
                  lConstructorClasses[i].getName()+
                  ", but found argument: "+
                  lConstructorArguments[i].getClass().getName());  
        }
      }
      
      // A null modifiers value lets a constructor of any visibility pass.
      AssertUtil.isTrue(ClassUtil.hasConstructor(clazz, lConstructorClasses, null), "Constructor exists");
    }

    /**
     * Returns the wrapper class for a primitive class, otherwise the class itself.
     */
    private static Class<?> wrap(final Class<?> c) {
      return c.isPrimitive() ? MethodType.methodType(c).wrap().returnType() : c;
    }
    
    /**
     * check and ensure, that Object has a Constructor for the which required properties 
     * 
     * @param  clazz               Class for checking the presence of constructor 
     * @param  constructorClasses  the parameter list, mayne an empty array, when null an empty array will be assumed.
     * @param modifiers            when not null than constructor modifier must exactly match this value (call of getModifiers())
     * 
     * @return true, constructor found and was matching
     *         false, on any type of fail
     * 
     * @throws {@link IllegalArgumentException} on invalid values for clazz.
     */
    public static boolean hasConstructor(final Class<?> clazz, final Class<?>[] constructorClasses, final Integer modifiers) throws IllegalArgumentException {
    
      // sanity parameterChecks
      AssertUtil.notNull(clazz, "Class");
      AssertUtil.isTrue(!clazz.isInterface(), "Class.isInterface()");
      
      boolean result = false;

      try {
        // A null parameter array is treated as empty. Any Throwable, including a failed modifier
        // assertion, is logged and gives false.
        final Constructor<?> c = clazz.getDeclaredConstructor(constructorClasses);
        if(ObjectUtil.notNull(c)) {
            if(ObjectUtil.notNull(modifiers)) {
                // Compares the whole modifier set for equality, not a subset: PUBLIC does not
                // match a public varargs constructor.
                AssertUtil.equals( modifiers.intValue(), c.getModifiers(), "modifiers");
            }
          result     = true;
        }
      } catch (Throwable e) {
          ClassUtil.LOG.error(e);
      }
      
      return result;
    }

    /**
     * Looks only at methods declared on clazz itself, so inherited methods give false; modifiers
     * must match exactly as in hasConstructor.
     */
    public static boolean hasMethod(final Class<?> clazz, final String name, final Class<?>[] parameterTypes, final Integer modifiers) {
        AssertUtil.notNull(clazz, "Class");
        AssertUtil.notNullOrEmpty(name, "name of method");

        boolean result = false;

        try {
            final Method m = clazz.getDeclaredMethod(name, parameterTypes);
            if(ObjectUtil.notNull(m)) {
                if(ObjectUtil.notNull(modifiers)) {
                    AssertUtil.equals( modifiers.intValue(), m.getModifiers(), "modifiers");
                }
                result = true;
            }
        } catch (Throwable e) {
            ClassUtil.LOG.error(e);
        }

        return result;
    }

    /**
     * like {@link ClassUtil.newInstance} but does not throw exceptions
     * 
     * @param  <T>                   the Type which will be instantiate
     * @param  clazz                 class which will be instantiate
     * @param  constructorClasses    array with classes as parameters for instantiate, must match with {@link constructorArguments}
     * @param  constructorArguments  array with objects as parameters for instantiate, must match with {@link constructorClasses}
     * 
     * @return new instantiated Object with specified properties, or null when instantiating failed
     * 
     * @throws IllegalArgumentException when parameter not match
     * 
     * @see ClassUtil#newInstance(Class, Class[], Object[])
     */
    public static <T> T newInstanceWithoutException(final Class<T>   clazz,
                                                    final Class<?>[] constructorClasses,
                                                    final Object[]   constructorArguments) throws IllegalArgumentException{
        
        newInstanceCheck(clazz, constructorClasses, constructorArguments);
        
        T result     = null;
        
        try {
          // Any Throwable, even one thrown by the constructor, gives null; only the argument check
          // before this still throws.
          final Constructor<? extends T> c = clazz.getConstructor(constructorClasses);
          result = c.newInstance(constructorArguments);
        } catch (Throwable e) {
          result = null;
        }
        
        return result;
    }

    /**
     * Returns c itself when it is an interface, its superinterfaces and those of all superclasses,
     * once each and sorted by name; empty for null or Object.
     */
    public static List<Class<?>> getAllInterfaces(final Class< ? > c) {
        // list which skips already contained entries on addAll
        final List<Class<?>> result = new ArrayList<Class<?>>() {

            /** {@link #serialVersionUID} */
            private static final long serialVersionUID = 1L;

            /* (non-Javadoc)
             * @see java.util.ArrayList#addAll(java.util.Collection)
             */
            @Override
            public boolean addAll(final Collection<? extends Class< ? >> classes) {
                // Entries already present are dropped, so an interface reached by several paths
                // appears once.
                final List<Class<?>> newClasses = new ArrayList<Class<?>>(classes);
                newClasses.removeAll(this);
                return super.addAll(newClasses);
            }
        };
        if (c == null || Object.class.equals(c)) {
            return result;
        }

        if (c.isInterface()) {
            result.add( c );
        }

        final Class<?>[] interfaces = c.getInterfaces();
        if(!ArrayUtil.isNullOrEmpty(interfaces)) {
            result.addAll(Arrays.asList(interfaces));
            for (int i = 0; i < interfaces.length; i++) {
                result.addAll(ClassUtil.getAllInterfaces(interfaces[i]));
            }
        }
        result.addAll(ClassUtil.getAllInterfaces(c.getSuperclass()));

        // Sorted by fully qualified name, so java.io.Serializable comes before
        // java.lang.Comparable.
        Collections.sort(
              result,
              new Comparator<Class<?>>() {

                  /* (non-Javadoc)
                   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
                   */
                  @Override
                  public int compare(final Class<?> o1, final Class<?> o2) {
                      final String s1 = o1.getName();
                      final String s2 = o2.getName();
                      return s1.compareTo(s2);
                  }

            }
        );

        return result;
    }

    /**
     * Lists c and its superclasses up to Object inclusive: Integer gives Integer, Number, Object.
     * c must be a class whose chain reaches Object.
     */
    public static List<Class<?>> getHierarchy(final Class<?> c) {
        final List<Class<?>> result = new ArrayList<>();
        Class<?> lClazz = c;
        while(!Object.class.equals(lClazz)) {
            result.add(lClazz);
            lClazz = lClazz.getSuperclass();
        }
        result.add(lClazz);
        return result;
    }

    public static boolean notNull(final Class< ? > c) {
        return !isNull(c);
    }

    public static boolean isNull(final Class< ? > c) {
        return ObjectUtil.isNull(c);
    }

    /**
     * An array of interfaces counts as an interface here, e.g. Runnable[].
     */
    public static boolean notNullInterface(final Class< ? > c) {
        return !isNull(c) && (c.isInterface() || notNullArrayInterface(c));
    }

    public static boolean notNullNotInterface(final Class< ? > c) {
        return !isNull(c) && (!c.isInterface() && !notNullArrayInterface( c ));
    }

    public static boolean notNullClassObject( final Class< ? > c ) {
        // Object arrays such as String[] still count as class objects; only interface and
        // primitive arrays are excluded.
        return !isNull(c) && (!c.isInterface() && !c.isPrimitive() && !notNullArrayInterface( c ) && !notNullArrayClassPrimitive( c ));
    }

    public static boolean notNullClassPrimitive( final Class< ? > c ) {
        return !isNull(c) && (!c.isInterface() && (c.isPrimitive() || notNullArrayClassPrimitive( c )));
    }

    /**
     * Interfaces pass, as they are not primitive.
     */
    public static boolean notNullNotClassPrimitive( final Class< ? > c ) {
        return !isNull(c) && (!c.isPrimitive() && !notNullArrayClassPrimitive( c ));
    }

    public static boolean notNullNotArrayInterface( final Class< ? > c ) {
        return !isNull(c) && (!c.isArray() && c.isInterface());
    }

    public static boolean notNullNotArrayNotInterface( final Class< ? > c ) {
        return !isNull(c) && (!c.isArray() && !c.isInterface());
    }

    public static boolean notNullNotArrayClassObject( final Class< ? > c ) {
        return !isNull(c) && (!c.isArray() && !c.isInterface() && !c.isPrimitive());
    }

    public static boolean notNullNotArrayClassPrimitive( final Class< ? > c ) {
        return !isNull(c) && (!c.isArray() && !c.isInterface() &&  c.isPrimitive());
    }

    public static boolean notNullNotArrayNotClassPrimitive( final Class< ? > c ) {
        return !isNull(c) && (!c.isArray() && !c.isPrimitive());
    }

    public static boolean notNullArrayInterface( final Class< ? > c ) {
        // Only one array level is examined: for Runnable[][] the component is Runnable[], which is
        // not an interface.
        return !isNull(c) && c.isArray() && c.getComponentType().isInterface();
    }

    public static boolean notNullArrayNotInterface( final Class< ? > c ) {
        return !isNull(c) && (c.isArray() && !c.getComponentType().isInterface());
    }

    public static boolean notNullArrayClassObject( final Class< ? > c ) {
        return !isNull(c) && (c.isArray() && !c.getComponentType().isInterface() && !c.getComponentType().isPrimitive());
    }

    public static boolean notNullArrayClassPrimitive( final Class< ? > c ) {
        return !isNull(c) && (c.isArray() && !c.getComponentType().isInterface() && c.getComponentType().isPrimitive());
    }

    public static boolean notNullArrayNotClassPrimitive( final Class< ? > c ) {
        return !isNull(c) && (c.isArray() && !c.getComponentType().isPrimitive());
    }
}
