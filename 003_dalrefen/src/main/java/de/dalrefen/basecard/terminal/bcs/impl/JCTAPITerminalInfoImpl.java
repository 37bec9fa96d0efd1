package de.dalrefen.basecard.terminal.bcs.impl;

import de.dalrefen.basecard.terminal.bcs.JCTAPITerminalInfo;

/**
 *  Implementation for JCTAPI using terminal information.
 */
public class JCTAPITerminalInfoImpl extends BCSTerminalInfoImpl implements JCTAPITerminalInfo {
    
    private long libraryHandle = -1L;        

    /**
     * Creates a new instance of JCTAPITerminalInfoImpl
     */
    public JCTAPITerminalInfoImpl(long libraryHandle, int terminalNo, int port) throws IllegalArgumentException {
        super(terminalNo,port);
        // The superclass has already checked terminal number and port; the handle must be
        // non-negative, so -1 never remains in a constructed instance.
        if(libraryHandle<0L){
            throw new IllegalArgumentException("illegal handle:" + libraryHandle);
        }
        this.libraryHandle = libraryHandle;
    }
    
    /**
     * Returns the handle of library belonging to terminal.
     * @return handle of library
     */
    public long getLibraryHandle() {        
        return libraryHandle;
    }    
}
