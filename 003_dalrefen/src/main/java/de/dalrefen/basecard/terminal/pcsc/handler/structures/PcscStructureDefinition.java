package de.dalrefen.basecard.terminal.pcsc.handler.structures;

import de.dalrefen.common.StringRepresentable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class represents the definition of a PC/SC structure, its {@code Java} class and
 * its position in theirs parent structure. Furthermore it provides the logic to instantiate
 * suitable instances of dedicated structure.
 */
public class PcscStructureDefinition implements StringRepresentable
{


    /**
     * The constant instance of the root structure which contains all other elements.
     */
    public static final PcscStructure EMPTY_ROOT_STRUCTURE = new EmptyPcscStructure();

    /**
     * Required classes of the constructor of all structure classes of this program
     * and other PC/SC handler implementations.
     */
    public final static List<Class<?>> CONSTRUCTOR_CLASSES_LIST = Collections.
            unmodifiableList(Arrays.<Class<?>>asList(
                    PcscStructure.class, // parent
                    int.class // position
            ));

    /**
     * Order must match CONSTRUCTOR_CLASSES_LIST. EMPTY_ROOT_STRUCTURE is declared above this array
     * because static fields are set in textual order, so the parent slot is never null. The 0 is
     * boxed to Integer and unboxed by reflection into the int parameter.
     */
    private final static Object[] CONSTRUCTOR_ARGUMENTS = new Object []{
        EMPTY_ROOT_STRUCTURE, // dummy as parent-argument
        0 // dummy as position-argument
    };

    /**
     * The {@code Java} class of all structure instances of this definition, i.e.
     * all instances of this class must possess this class.
     */
    private Class<? extends PcscStructure> iStructureClass= null;

    /**
     * The position within the parent of all structure instances of this definition, i.e.
     * all instances of this class must have this position.
     */
    private int iPosition = 0;

    /**
     * The constructor of the specific PC/SC structure to get instances of the
     * represented structure.
     */
    private Constructor<? extends PcscStructure> constructor = null;

//--------------------------------------------------------------------------------------
//------------ methods ---------------------------------------------------------------
//--------------------------------------------------------------------------------------

    /**
     * Creates a new PC/SC structure definition with its associated {@code structureClass}
     * and the {@code position}. The {@code structureClass} must map a constructor with
     * suitable parameters for instantiation.
     *
     * @param structureClass {@code Java} class of the PC/SC structure.
     * @param position numerical value greater equals than zero of the position of the
     * structure in the parent.
     * @throws IllegalArgumentException If the {@code structureClass} is malformed.
     */
    public PcscStructureDefinition(
            Class<? extends PcscStructure> structureClass, int position)
    throws IllegalArgumentException
    {
        // check input parameters
        if(structureClass == null)
        {
            throw new IllegalArgumentException("structure class expected, but null");
        }

        if(position < 0)
        {
            throw new IllegalArgumentException("position greater equals than 0 expected, but 0");
        }

        // check the correctness of the specified structure class
        PcscStructure result= null;

        // get and check constructor
        try
        {
            // getConstructor finds only public constructors, so the structure class needs a public
            // (PcscStructure, int) constructor.
            this.constructor = structureClass.getConstructor(
                    CONSTRUCTOR_CLASSES_LIST.toArray(new Class<?>[0]));
        }
        catch(SecurityException e)
        {
            constructor= null;
            throw new IllegalArgumentException(
                    "constructor of structure class "+structureClass+" not reachable"
            );
        }
        catch(NoSuchMethodException nsme)
        {
            constructor= null;
            throw new IllegalArgumentException(
                    "structure class "+structureClass+
                    " expected with constructor with arguments "+CONSTRUCTOR_CLASSES_LIST
            );
        }

        // test the created instance
        try
        {
            // A trial instance is built with the dummy arguments and then dropped. A structure
            // class whose constructor fails is rejected here, when the definition is created,
            // rather than later in newInstance.
            result= this.constructor.newInstance(CONSTRUCTOR_ARGUMENTS);
        }
        catch(IllegalArgumentException e)
        {
            throw new IllegalArgumentException(
                    "new instance of structure class "+structureClass+
                    " can not be created, wrong arguments"
            );
        }
        catch(InstantiationException e)
        {
            throw new IllegalArgumentException(
                    "new instance of structure class "+structureClass+
                    " can not be instantiated"
            );
        }
        catch(IllegalAccessException e)
        {
            throw new IllegalArgumentException(
                    "new instance of structure class "+structureClass+
                    " can not be created, illegal access"
            );
        }
        catch(InvocationTargetException e)
        {
            // Wraps an exception thrown inside the structure class's own constructor.
            throw new IllegalArgumentException(
                    "new instance of structure class can not be created, invocation target failed"
            );
        }

        // test the internal parent of the created instance
        if(result.getParent() != EMPTY_ROOT_STRUCTURE)
        {
            // Compared by identity, so the constructor must store the exact parent object it was
            // given.
            throw new IllegalArgumentException(
                    "created instance "+this.iStructureClass+" not possesses expected parent"+
                    " as used during instantation: "+EMPTY_ROOT_STRUCTURE+" (expected)"+
                    " <> "+"(found) "+result.getParent()
            );
        }

         // test the internal position of the created instance
        if(result.getPosition() != this.iPosition)
        {
            // iPosition still holds its initial 0 here, the same value passed as the dummy
            // position argument. This checks that the constructor stores the position it receives.
            throw new IllegalArgumentException(
                    "created instance "+this.iStructureClass+" not possesses expected position"+
                    " as used during instantation: "+this.iPosition+" (expected)"+
                    " <> "+"(found) "+result.getPosition()
            );
        }

        // save the argument, if the tests were successful
        this.iStructureClass= structureClass;
        // Fields are set only after every check has passed. A rejected class throws before any
        // state is kept.
        this.iPosition= position;
    }

//--------------------------------------------------------------------------------------
//------------ get methods -----------------------------------------------------------
//--------------------------------------------------------------------------------------

    /**
     * Return the {@code Class} of the specific {@code PcscStructure}.
     *
     * @return All representing {@code PcscStructure} instances must be typecompatible
     * to this class.
     */
    public Class<? extends PcscStructure> getStructureClass()
    {
        return this.iStructureClass;
    }

    /**
     * Returns the position of the {@code Class} of the specific {@code PcscStructure}
     * in the parent.
     *
     * @return The position of all representing {@code PcscStructure} instances
     * in their parent.
     */
    public int getPosition()
    {
        return this.iPosition;
    }

//--------------------------------------------------------------------------------------
//------------- "StringRepresentable" ---------------------------------------------------------
//--------------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        // super is Object here, so this prefixes the class name and identity hash code.
        return super.toString()+"(StructureClass:"+this.iStructureClass+
            ", Position: "+this.iPosition+")";
    }

//--------------------------------------------------------------------------------------
//-------------- methods ---------------------------------------------------------------
//--------------------------------------------------------------------------------------

    /**
     * Creates a new instance of the henceforth defined {@code PcscStructure} with
     * its {@code parent} relation. The {@code parent} can not be the root-element
     * {@code EMPTY_ROOT_STRUCTURE}.
     *
     * @param parent The {@code parent} of this instance, i.e. further position
     * is the position of the representing structure of this definition in the provided
     * parent-structure.
     * @return The created instance or {@code null}, if an error occurred.
     * @throws IllegalArgumentException If the {@code parent} is
     * {@code EMPTY_ROOT_STRUCTURE}.
     */
    public PcscStructure newInstance(PcscStructure parent)
    throws IllegalArgumentException
    {
        // Identity check: only the shared dummy root is refused. Other parents, including null,
        // reach the constructor.
        if( parent == EMPTY_ROOT_STRUCTURE)
        {
            throw new IllegalArgumentException(
                    "EMPTY_ROOT_STRUCTURE is not a valid parent"
            );
        }

        // Stays null whenever reflection fails, so callers must handle a null result.
        PcscStructure result= null;
        try
        {
            // The position comes from the definition, so every instance of this definition gets
            // the same slot in its parent.
            result= this.constructor.newInstance(parent, this.iPosition);
        }
        catch(IllegalArgumentException e)
        {
            // Failures are logged at debug level only and never rethrown. The caller only sees the
            // null return.
            LOG.debug("error instantiating PscsStructure", e);
        }
        catch(InstantiationException e)
        {
            LOG.debug("error instantiating PscsStructure", e);
        }
        catch(IllegalAccessException e)
        {
            LOG.debug("error instantiating PscsStructure", e);
        }
        catch(InvocationTargetException e)
        {
            // Covers exceptions thrown by the structure's own constructor.
            LOG.debug("error instantiating PscsStructure", e);
        }

        return result;
    }
//--------------------------------------------------------------------------------------
//-------------- inner class -----------------------------------------------------------
//--------------------------------------------------------------------------------------

    private static final Logger LOG =
            Logger.getLogger(PcscStructureDefinition.class);

    /**
     * This class represents the empty root structure, i.e. this is the parent of all structures.
     * The length of the byte array is 0 and this empty root access contains no children, i.e.
     * {@code getChildCount() == 0}.
     */
    private static class EmptyPcscStructure implements PcscStructure
    {
        EmptyPcscStructure()
        {}

        /**
         * The dummy root's parent is ROOT_PARENT, not itself. The definition check therefore
         * compares a trial instance's parent with this object, not with ROOT_PARENT.
         */
        @Override
        public PcscStructure getParent()
        {
            return PcscStructure.ROOT_PARENT;
        }

        @Override
        public PcscStructure getChildByName(String name)
        {
            return null;
        }

        @Override
        public <T extends PcscStructure> T getChildByName(String name, Class<T> structureClass)
        {
            return null;
        }

        @Override
        public int getChildCount()
        {
            return 0;
        }

        @Override
        public Collection<PcscStructure> getChildStructureCollection()
        {
            return EMPTY_CHILD_STRUCTURE_LIST;
        }

        @Override
        public Map<String, PcscStructure> getChildStructureMap()
        {
            return EMPTY_CHILD_STRUCTURE_MAP;
        }

        @Override
        public Collection<String> getChildNames()
        {
            return EMPTY_STRING_LIST;
        }

        @Override
        public byte[] getEncoded()
        {
            // A new empty array on each call, so no caller shares an array with another.
            return new byte[0];
        }

        @Override
        public String getName()
        {
            return "";
        }

        @Override
        public String getDescription()
        {
            return "";
        }

        @Override
        public int getStructureLength()
        {
            return 0;
        }

        @Override
        public int getPosition()
        {
            return 0;
        }

        @Override
        public boolean isValid()
        {
            // Reports valid, complex and root even though it has no children, to act as a
            // placeholder parent.
            return true;
        }

        @Override
        public boolean isSimpleStructure()
        {
            return false;
        }

        @Override
        public boolean isComplexStructure()
        {
            return true;
        }

        @Override
        public boolean isChild()
        {
            return false;
        }

        @Override
        public boolean isRoot()
        {
            return true;
        }

        @Override
        public boolean isDestroyed()
        {
            return false;
        }

        /**
         * Does nothing, so isDestroyed stays false and the shared constant stays usable for every
         * later definition check.
         */
        @Override
        public void destroy() {}

        @Override
        public List<String> getSkippedStructureNameList()
        {
            return EMPTY_STRING_LIST;
        }
    }// class
}// class
