package de.dalrefen.java.ctapi;

import de.dalrefen.java.JUno;
import de.dalrefen.jni.ctapi.CTAPIConstants;
import de.dalrefen.jni.ctapi.CTAPIException;

/**
 * interface to connect to CT-API specific reader and library.
 */
public interface JCTAPI
    extends JUno<CTAPIException>, CTAPIConstants
{

    /**
     * Connection state is keyed by library handle and terminal number together. The same terminal
     * number under another handle is a separate connection. In AbstractJCTAPI, connect requires
     * false here, while disconnect and send require true, else IllegalStateException.
     */
    boolean isConnected(long libraryHandle, int terminalNo);

    /**
     * connect to CT-API library and reader.
     * 
     * @param libraryHandle
     * @param terminalNo
     * @param port
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws CTAPIException
     */
    void connect(long libraryHandle, int terminalNo, int port)
            throws IllegalArgumentException, IllegalStateException,
            CTAPIException;

    /**
     * disconnect from CT-API library and reader
     * 
     * @param libraryHandle
     * @param terminalNo
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws CTAPIException
     */
    void disconnect(long libraryHandle, int terminalNo)
            throws IllegalArgumentException, IllegalStateException,
            CTAPIException;

    /**
     * sends a command to the reader and returns its response.
     * 
     * @param libraryHandle
     * @param terminalNo
     * @param source
     * @param destination
     * @param sendBuffer
     * @param responseBufferSize
     * @return response from reader
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws CTAPIException
     */
    byte[] send(long libraryHandle, int terminalNo, int source,
            int destination, byte[] sendBuffer, Integer responseBufferSize)
            throws IllegalArgumentException, IllegalStateException,
            CTAPIException;

}
