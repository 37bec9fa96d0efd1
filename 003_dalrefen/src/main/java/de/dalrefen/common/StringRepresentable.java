package de.dalrefen.common;

/**
 * simple interface that provides functionality to have a readable
 * String representation of its instances.
 *
 */
public interface StringRepresentable {
    /**
     * overwrite {@link Object#toString()} for a better readable String
     * representation of an object.<br>
     */
    @Override
    public String toString();

}
