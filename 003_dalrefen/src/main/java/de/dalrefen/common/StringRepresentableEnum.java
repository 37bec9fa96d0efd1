package de.dalrefen.common;

/**
 * interface that represents an simple enum value,
 * that can be described using a unique simple 
 * string value.
 *
 */
public interface StringRepresentableEnum {
    /**
     * method to produce a string representation of
     * an enum value
     * 
     * {@inheritDoc}
     */
    @Override
    public String toString();
}
