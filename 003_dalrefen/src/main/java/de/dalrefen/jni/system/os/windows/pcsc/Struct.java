package de.dalrefen.jni.system.os.windows.pcsc;

/**
 * Marker interface for Java representations of C/C++ structs.
 */
public interface Struct
{
    /**
     * This declares nothing of its own, and toString here obliges nothing, since Object already
     * provides it.
     */
    String toString();
}
