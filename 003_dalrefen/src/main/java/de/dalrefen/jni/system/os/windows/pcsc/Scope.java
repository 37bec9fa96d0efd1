package de.dalrefen.jni.system.os.windows.pcsc;

/**
 * Scope constants for the SCardEstablishContext function.
 */
interface Scope
{
    /**
     * The context is a user context, and any database operations are performed within the
     * domain of the user.
     */
    int SCARD_SCOPE_USER = 0x0000; 

    /**
     * The context is that of the current terminal, and any database operations are performed
     * within the domain of that terminal. (The calling application must have appropriate access
     * permissions for any database actions).
     */
    int SCARD_SCOPE_TERMINAL = 0x0001; 

    /**
     * The context is the system context, and any database operations are performed within the
     * domain of the system. (The calling application must have appropriate access permissions
     * for any database actions). 
     */
    int SCARD_SCOPE_SYSTEM = 0x0002; 

    /**
     * Scope values 0 to 2 are exclusive codes passed as one argument, not flags to combine. USER
     * is 0, the same value an unset int field holds.
     */
    String toString();
}
