package de.dalrefen.basecard.terminal.bcs.impl;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.terminal.BTerminalException;
import de.dalrefen.basecard.terminal.bcs.CardTerminalManufacturerDO;
import de.dalrefen.basecard.terminal.bcs.DataObjectFactory;
import de.dalrefen.basecard.terminal.bcs.ICCStatusDO;
import de.dalrefen.basecard.terminal.bcs.JCTAPITerminalInfo;
import de.dalrefen.java.ctapi.JCTAPI;
import de.dalrefen.jni.ctapi.CTAPIConstants;
import de.dalrefen.jni.ctapi.CTAPIException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for BCS-Terminal appliances using JCTAPI driver library.
 */
public class JCTAPITerminalImpl extends AbstractBCSTerminalImpl<JCTAPITerminalInfo>{

    private static final Log LOG = LogFactory.getLog(JCTAPITerminalImpl.class);
    private final DataObjectFactory dataObjectFactory = DataObjectFactoryImpl.getInstance();
    private JCTAPI jctapi = null;
    /**
     * The functional unit cache starts empty and is filled once by getFunctionalUnitList; until
     * then checkFunctionalUnitExists lets every unit number pass.
     */
    private List<Integer> functionalUnitList = null;
    private CardTerminalManufacturerDO ctm = null;
    private List<Integer> externalFunctionalUnitList = null;
    
    
    /**
     * Constructs a new JCTAPITerminalImpl with given TerminalInfo and JCTAPI.
     * @param terminalInfo TerminalInfo to get informations to select specific TerminalInfo
     * @param jctapi JCTAPI for communication
     * @throws IllegalArgumentException if jctapi is null
     */
    public JCTAPITerminalImpl(JCTAPITerminalInfo terminalInfo, JCTAPI jctapi) throws IllegalArgumentException {
        super(terminalInfo);
        if(jctapi == null){
            throw new IllegalArgumentException("jctapi not permitted as null");
        }
        this.jctapi = jctapi;
        functionalUnitList = new ArrayList<Integer>();
        // Callers get this read-only view of the cache list, so they see the units once it is
        // filled but cannot change it; the cache is therefore filled in place, never replaced.
        externalFunctionalUnitList = Collections.unmodifiableList(functionalUnitList);
    }

    /**
     * Checks the connection to the reader.
     * @return true if connection still established false else.
     */
    public boolean isConnected() {
        return this.jctapi.isConnected(this.terminalInfo.getLibraryHandle(), this.terminalInfo.getTerminalNo());
    }

    /**
     * Opens the connection to the reader, if not connected yet.
     * @throws de.dalrefen.basecard.terminal.BTerminalException on occurred error
     * @see #disconnect() 
     */
    public synchronized void connect() throws BTerminalException {
        // Connects only when not already connected, so repeated calls are harmless; a driver
        // failure is wrapped in BTerminalException.
        if(!isConnected()){
            try{
                LOG.debug("connect with  no=" + terminalInfo.getTerminalNo() + " port=" + terminalInfo.getPort());
                this.jctapi.connect(this.terminalInfo.getLibraryHandle(), this.terminalInfo.getTerminalNo(), this.terminalInfo.getPort());
            }
            catch (CTAPIException e){
                LOG.debug("connect failed with  no=" + terminalInfo.getTerminalNo() + " port=" + terminalInfo.getPort() + " message: " + e.getMessage());
                throw new BTerminalException("connect",e);
            }
        }        
    }

    /**
     * Closes the connection to the reader.
     * @throws BTerminalException on occurred error
     * @see #connect() 
     */
    public void disconnect() throws BTerminalException {
        // Disconnects only while connected; a driver failure is wrapped in BTerminalException.
        if(isConnected()){
            try{
                LOG.debug("disconnect with  no=" + terminalInfo.getTerminalNo());
                this.jctapi.disconnect(this.terminalInfo.getLibraryHandle(), this.terminalInfo.getTerminalNo());
            }
            catch (CTAPIException e){
                LOG.debug("disconnect failed with  no=" + terminalInfo.getTerminalNo() + " message: " + e.getMessage());
                throw new BTerminalException("disconnect",e);
            }
        }
    }

    /**
     * Sends a command data
     * @param icc icc to send command
     * @param command command to execute
     * @param responseBufferSize maximal length of response buffer
     * @return response data
     */
    public Response sendCardCommand(int icc, Command command, Integer responseBufferSize) throws IllegalArgumentException, IllegalStateException, BTerminalException {
        // The ICC must be 1-14, and also present in the unit list once that list is loaded.
        this.checkFunctionUnitCard(icc);
        this.checkFunctionalUnitExists(icc);
        if(command == null || command.getBytes() == null || command.getBytes().length == 0){
            throw new IllegalArgumentException("command expected");
        }
        try {
            // ICC 1 is addressed as 0 and other ICC numbers are passed unchanged. The buffer is
            // the requested size plus 2, capped at MAXIMUM_OUTPUT_BUFFER-1, e.g. 40 gives 42; null
            // gives only 2 bytes.
            byte[] rawResponse = jctapi.send(this.terminalInfo.getLibraryHandle(), this.terminalInfo.getTerminalNo(),CTAPIConstants.SAD_HOST, icc==1?CTAPIConstants.DAD_ICC1 : icc,
                command.getBytes(), responseBufferSize != null ? (int)Math.min(responseBufferSize + 2,  CTAPIConstants.MAXIMUM_OUTPUT_BUFFER-1L) : 2);
            // Unlike sendTerminalCommand, the card response is not passed to checkResponse; the
            // caller must evaluate its status.
            return super.convert(rawResponse);
        } catch (CTAPIException e) {
            throw new BTerminalException("sendCardCommand",e);
        }
    }

    /**
     * Send command data directly to terminal.
     * @param command command
     * @param responseBufferSize maximal length of response buffer
     * @return response data
     */
    public Response sendTerminalCommand(Command command, Integer responseBufferSize) throws IllegalArgumentException, IllegalStateException, BTerminalException {
        this.checkFunctionalUnitExists(0);
        if(command == null || command.getBytes() == null || command.getBytes().length == 0){
            throw new IllegalArgumentException("command expected");
        }
        // A CT-BCS command needs at least the four header bytes, and its first byte must be 0x20.
        if(command.getBytes().length<4){
            throw new IllegalArgumentException("illegal command, at least 4 bytes expected");
        }
        if(command.getBytes()[0]!=(byte)0x20){
            throw new IllegalArgumentException("illegal command, CLA byte for CT-BCS fixed as 32");
        }
        try {
            // Same buffer rule as sendCardCommand: requested size plus 2, capped, or 2 when null;
            // e.g. getStatus asks for 255 and the driver gets 257 unless the cap is lower.
            byte[] rawResponse = jctapi.send(this.terminalInfo.getLibraryHandle(), this.terminalInfo.getTerminalNo(),CTAPIConstants.SAD_HOST, CTAPIConstants.DAD_CT,
                command.getBytes(), responseBufferSize != null ? (int)Math.min(responseBufferSize + 2, CTAPIConstants.MAXIMUM_OUTPUT_BUFFER-1L) : 2);
            Response response = super.convert(rawResponse);
            // Terminal responses are checked here, so every CT-BCS helper below gets this check
            // for free.
            super.checkResponse(command, response);
            return response;
        } catch (CTAPIException e) {
            throw new BTerminalException("sendTerminalCommand",e);
        }
    }

    /**
     * Requests the status of terminal, ICC, CT Manufacturer Data or functional unit data.
     * @param fu functional unit (0 assumed for terminal, 1-14 for ICC)
     * @param qualifier qualifier (70, -127 or -128 for terminal, -128 for ICC)
     * @return response data
     * @throws de.dalrefen.basecard.terminal.BTerminalException on occurred error
     */
    public Response getStatus(int fu, int qualifier) throws IllegalArgumentException, IllegalStateException, BTerminalException {
        // Only unit 0 (terminal) or 1-14 (ICC) may be queried, and it must exist once the unit
        // list is loaded.
        this.checkFUTerminalOrICC(fu);
        this.checkFunctionalUnitExists(fu);
        Command command;
        Response response;
        switch (fu){
            case 0:    
                // -128: ICC status, -127: functional unit data, 70: manufacturer data
                switch(qualifier){
                    case -128:
                    case -127:
                    case 70:
                        // Qualifiers are sent as signed bytes, so -128 and -127 go out as 0x80 and
                        // 0x81.
                        command = super.buildCTBCSCommand((byte)19, (byte)fu, (byte)qualifier, null, 0);
                        response = this.sendTerminalCommand(command, 255);
                        break;
                    default:
                        throw new IllegalArgumentException("only 70, -127 or -128 as qualifier permitted for CT");
                }
                return response;
            default:
                // An ICC may only be asked for its ICC status; it is sent by the shared code after
                // the switch.
                if(qualifier != -128){
                    throw new IllegalArgumentException("only -128 as qualifier permitted for ICC to request ICC Status DO");
                }
                break;
        }
        command = super.buildCTBCSCommand((byte)19, (byte)fu, (byte)qualifier, null, 0);
        return this.sendTerminalCommand(command, 255);
    }

    /**
     * Requests the CT-Manufacturer-DO
     * @return CT-Manufacturer-DO
     * @throws IllegalArgumentException if functional unit or qualifier not permitted
     * @throws BTerminalException on occurred error
     */
    public synchronized CardTerminalManufacturerDO getManufacturerData() throws IllegalArgumentException, IllegalStateException, BTerminalException{
        // Cached after the first successful request; a failure leaves ctm null, so the next call
        // tries again.
        if(this.ctm == null){
            Response response = this.getStatus(0,70);
            if(response == null || response.getData() == null || response.getData().length == 0 ){
                throw new BTerminalException("response to requesting CardTerminal Manufacturer DO contain no data", response); 
            }
            this.ctm = dataObjectFactory.createCardTerminalManufacturerDO(response.getData());
        }
        return this.ctm;
    }

    /**
     * Requests the functional unit list (Functional Unit Data DO)
     * @return functional unit list starting with 0 for the terminal
     * @throws IllegalArgumentException if functional unit or qualifier not permitted
     * @throws BTerminalException on occurred error     
     */
    public synchronized List<Integer> getFunctionalUnitList() throws IllegalStateException, IllegalArgumentException, BTerminalException {
        // Loaded only once. All checks run before anything is added, so a rejected response leaves
        // the list empty and the next call retries.
        if(this.functionalUnitList.isEmpty()){
            Response response = this.getStatus(0, -127);
            // At least tag, length and two unit bytes in the data, and the raw response must be
            // two bytes longer than that minimum.
            if(response.getData() == null || response.getRaw() == null || response.getData().length <= 3 || response.getRaw().length <= 5){
                throw new BTerminalException("requesting functional data failed or only response received contains not enough data", response);
            }
            // The leading tag must match the -127 qualifier used in the request.
            if(response.getData()[0] != -127){
                throw new BTerminalException("requesting functional data failed or response contains inconsistent data, leading tag not correct", response);
            }
            // The length byte must count the bytes after tag and length, e.g. data {-127, 3, 1,
            // 64, 80} has 3+2 = 5 bytes.
            if(Math.abs(response.getData()[1])+2 !=  response.getData().length){
                throw new BTerminalException("requesting functional data failed or response contains inconsistent data, length not correct", response);
            }
            // Unit 0 (the terminal) is always put first; for the example above the list becomes
            // [0, 1, 64, 80].
            this.functionalUnitList.add(0);
            for(int i = 2; i < response.getData().length;i++){
                this.functionalUnitList.add((int)response.getData()[i]);
            }
        }
        return this.externalFunctionalUnitList;
    }

    /**
     * Requests the status of all ICCs (ICC status data objects)
     * @return status of all ICCs    
     * @throws BTerminalException on occurred error
     */
    
    public List<ICCStatusDO> getICCStatusList() throws IllegalStateException, IllegalArgumentException, BTerminalException{
        Response statusResponse = getStatus(0,-128);
        List<ICCStatusDO> result = new ArrayList<ICCStatusDO>();
        // one status byte per ICC after tag and length
        for(int i = 0; i < statusResponse.getData().length-1-1; i++){
            result.add(dataObjectFactory.createICCStatusDO((byte)(i+1),statusResponse.getData() )) ;
        }
        return result;
    }
    
    /**
     * Requests the status of the ICC (ICC status data objects)
     * @param icc number of icc to request
     * @return status of of given icc
     * @throws IllegalArgumentException if given icc illegal 
     * @throws BTerminalException on occurred error 
     */
    public ICCStatusDO getICCStatus(int icc) throws IllegalArgumentException, IllegalStateException, BTerminalException{
        this.checkFunctionUnitCard(icc);
        this.checkFunctionalUnitExists(icc);
        Response status = this.getStatus(icc, -128);
        // The ICC number and the full status data go to the factory, which picks out the entry.
        return dataObjectFactory.createICCStatusDO(icc,status.getData()); 
    }
    
    
    /**
     * Resets a functional unit (terminal if fu = 0, a card if fu greater than 0)
     * @param fu number of functional unit 1-14 assumed as icc, 0 assumed as terminal
     * @param qualifier reset behavior
     * @return output of reset command
     */
    public Response resetCT(int fu, int qualifier) throws IllegalArgumentException, IllegalStateException, BTerminalException{
        this.checkFUTerminalOrICC(fu);
        this.checkFunctionalUnitExists(fu);
        Integer responseBufferSize = null;
        // The terminal accepts only qualifier 0; an ICC accepts 0, 1 or 2, and 1 or 2 reserve 40
        // bytes of response data.
        switch(fu){
            case 0:
                if(qualifier != 0){
                    throw new IllegalArgumentException("command qualifier to reset terminal must be 0");
                }
                break;
            default:
                this.checkFunctionUnitCard(fu);
                responseBufferSize = this.checkResponseQualifier(qualifier);
                break;
        }
        Command command = super.buildCTBCSCommand((byte)17,(byte) fu,(byte)qualifier, null, 0);
        // The size is raised by 2 here and again in sendTerminalCommand: qualifier 1 gives 42 here
        // and 44 at the driver, qualifier 0 gives 2 and 4.
        return this.sendTerminalCommand(command, responseBufferSize != null ? responseBufferSize + 2 : 2);
    }    
        
    /**
     * Resets the terminal
     * @return output of command to reset terminal
     * @throws IllegalArgumentException if functional unit 0 for terminal not exists
     * @throws BTerminalException on occurred error 
     */
    public Response resetCT() throws IllegalStateException, IllegalArgumentException, BTerminalException{
        return this.resetCT(0, 0);
    }

    /**
     * Resets an ICC
     * @param icc number of functional unit of the icc (1-14)
     * @param qualifier reset behavior
     * @return output of reset command
     */
    public Response resetICC(int icc, int qualifier) throws IllegalArgumentException, IllegalStateException, BTerminalException{
        this.checkFunctionUnitCard(icc);
        // Invalid arguments are rejected here before resetCT sees them.
        this.checkResponseQualifier(qualifier);
        return this.resetCT(icc, qualifier);
    }

    /**
     * Requests an ICC
     * @param icc Position number of the ICC in range 1-14
     * @param messageQualifier qualifies the message type to display, 0 or 240
     * @param qualifier qualifies the response, 0, 1 or 2
     * @param message message to display, can be null
     * @param timeout in seconds, can be null
     * @return data response with status to check
     */
    public Response requestICC(int icc, int messageQualifier, int qualifier, String message, Integer timeout) throws IllegalArgumentException, IllegalStateException, BTerminalException{
        this.checkRequestEjectICC(icc, messageQualifier);
        Integer responseBufferSize = this.checkResponseQualifier(qualifier);
        byte[] labelBytes = message != null ? dataObjectFactory.createApplicationLabel(message) : null;
        byte[] timeBytes = timeout != null ? dataObjectFactory.createWaitingTime(timeout) : null;
        // The display qualifier (0 or 240) and the response qualifier (0-2) are added into one
        // byte, e.g. 240 + 1 = 241; the highest sum is 242, which still fits in a byte.
        Command command = super.buildCTBCSCommand((byte)18,
            (byte)icc,
            (byte)(messageQualifier + qualifier),
            dataObjectFactory.combine(labelBytes,timeBytes), 0);
        // As in resetCT, qualifier 1 or 2 gives 42 here and 44 at the driver.
        return this.sendTerminalCommand(command, responseBufferSize!=null ? responseBufferSize+2 : 2);
    }
    
    /**
     * Ejects an ICC
     * @param icc in range 1-14
     * @param messageQualifier qualifies the message type to display, 0 or 240
     * @param qualifier 4, 2, 1 or logical or combination of these values
     * @param message message to display, can be null
     * @param timeout in seconds, can be null
     * @return data response with status to check
     */
    public Response ejectICC(int icc, int messageQualifier, int qualifier, String message, Integer timeout) throws
        IllegalArgumentException, IllegalStateException, BTerminalException{
        this.checkRequestEjectICC(icc, messageQualifier);
        // Only bit combinations of 1, 2 and 4 are allowed, so the sum with 240 is at most 247.
        if(qualifier < 0 || qualifier >7){
            throw new IllegalArgumentException("illegal qualifier: 4, 2, 1or logical or combination of these values permitted");
        }
        
        byte[] labelBytes = message != null ? dataObjectFactory.createApplicationLabel(message) : null;
        byte[] timeBytes = timeout != null ? dataObjectFactory.createWaitingTime(timeout) : null;
        Command command = super.buildCTBCSCommand((byte)21,
            (byte)icc,
            (byte)(messageQualifier + qualifier),
            dataObjectFactory.combine(labelBytes,timeBytes), null);
        // Eject returns no data, so only 2 bytes are requested (4 at the driver).
        return this.sendTerminalCommand(command, 2);
    }
    
    /**
     * Uses the output device (user display, user printer or biometrical unit)
     * @param fu selects output functional unit (64 for display, 96 for printer or 112-116 for biometrical)
     * @param data for display application label, for printer printer command data, for biometrical suitable parameters
     * @param timeout  maximal admitted time for operation in seconds, only for display
     * @return get response data
     */
    public Response output(int fu, byte[] data, Integer timeout) throws IllegalArgumentException, IllegalStateException, BTerminalException{
        byte[] commandData = null;
        // Empty data is rejected before the unit is checked, for every output unit.
        if(data == null || data.length == 0){
            throw new IllegalArgumentException("data for output not valid, data required for display, printer or biometrical unit");
        }
        switch (fu){
            // The display gets the data as an application label, plus a waiting time when a
            // timeout is given.
            case 64:
                byte[] labelBytes = data != null ? dataObjectFactory.createApplicationLabel(data) : null;
                byte[] timeBytes = timeout != null ? dataObjectFactory.createWaitingTime(timeout) : null;
                commandData = dataObjectFactory.combine(labelBytes,timeBytes);
                break;
            case 96:
                if(timeout!=null){
                    throw new IllegalArgumentException("timeout not valid for using printer");
                }
                commandData = data;
                break;    
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
                // Biometric units get the caller's data unchanged, and a timeout is not allowed.
                if(timeout!=null){
                    throw new IllegalArgumentException("timeout not valid for using biometrical unit");
                }
                commandData = data;
                break;
            default:
                throw new IllegalArgumentException("functional unit not valid, valid only (functional unit must exist): 64, 96, 114, 115, 112, 116, 113");
        }
        // Existence is checked after the switch, so an unsupported unit number gets the more
        // specific message first.
        this.checkFunctionalUnitExists(fu);
        Command command = super.buildCTBCSCommand((byte)23, (byte)fu, (byte)0, commandData, null);
        return this.sendTerminalCommand(command, 2);
    }

    /**
     * Outputs the "String" message at the display. Same as method output(int, byte[], Integer) with param fu = 64.
     * @param message data for display application label
     * @param timeout  maximal admitted time for operation in seconds
     * @return get response data
     * @see #output(int, byte[], java.lang.Integer) 
     */
    public Response output( String message, Integer timeout) throws IllegalArgumentException, IllegalStateException, BTerminalException{
        // Encoded in the terminal's single-byte charset. A null or empty message is rejected
        // by output.
        return this.output(64, message!=null?message.getBytes(StandardCharsets.ISO_8859_1):null, timeout);
    }

    /**
     * Uses the input device
     * @param fu selects input functional unit (80 for keyboard or 112-116 for biometrical)
     * @param qualifier for keyboard 0, 1 or 2, for biometrical units 0
     * @param message to be displayed on screen
     * @param timeout to limit the input operation in seconds
     * @param inputLength maximal characters to input, permitted values 1-16 (default)
     * @return get response to input
     */
    public Response input(int fu, int qualifier, String message, Integer timeout, Integer inputLength) throws IllegalArgumentException, IllegalStateException, BTerminalException{
        Integer lInputLength = inputLength;
        switch (fu){
            case 80:
                // The keyboard (80) takes qualifier 0, 1 or 2; biometric units 112-116 take only
                // 0.
                switch(qualifier){
                    case 0:  
                    case 1:
                    case 2:
                        break;
                    default:
                        throw new IllegalArgumentException("qualifier " + qualifier + "for biometrical functional unit not permitted, 0, 1 or 2 only permitted");
                }
                break;    
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
                if(qualifier != 0){
                    throw new IllegalArgumentException("qualifier " + qualifier + "for biometrical functional unit not permitted, 0 only permitted");
                }
                break;
            default:
                throw new IllegalArgumentException("functional unit not valid, valid only (functional unit must exist): 80, 114, 115, 112, 116, 113");
        }
        this.checkFunctionalUnitExists(fu);
        // Input length must be 1-16; when null it defaults to 16.
        if(lInputLength != null){
            if(lInputLength < 1){
                throw new IllegalArgumentException("input length only permitted as value greater equals 1" );
            }
            if(lInputLength > 16){
                throw new IllegalArgumentException("input length only permitted as value less 16" );
            }
        }
        else{
            lInputLength = 16;
        }
        
        byte[] labelBytes = message != null ? dataObjectFactory.createApplicationLabel(message) : null;
        byte[] timeBytes = timeout != null ? dataObjectFactory.createWaitingTime(timeout) : null;
        byte[] commandData = dataObjectFactory.combine(labelBytes,timeBytes);
        Command command = super.buildCTBCSCommand((byte)22,
            (byte)fu,
            (byte)qualifier,
            commandData,
            lInputLength!=null ? lInputLength : 253);
        // With the default length, 18 bytes are requested here and 20 reach the driver.
        return this.sendTerminalCommand(command, lInputLength!= null ? (lInputLength + 2) : 255);
    }

    /**
     * Used to verify a PIN or biometrical datas
     * @param icc number of functional unit of Card (1-14)
     * @param qualifier qualifies PIN by buffer or biometrical unit <br>
     *              0 = by keyboard<br>
     *              1 = by biometrical data
     * @param pinLength length of PIN to check
     * @param pinCoding coding of PIN
     * @param insertPosition position to insert the PIN in card command
     * @param cardCommand card command to transmit
     * @param promptMsg for display to request the PIN
     * @param successMsg for display on successful verification
     * @param failedMsg for display on failed verification
     * @param timeout in seconds
     * @param responseBufferSize max. response buffer expected
     * @return response data
     */
    public Response performVerification(int icc, int qualifier, int pinLength, int pinCoding, int insertPosition,
            Command cardCommand, String promptMsg, String successMsg, String failedMsg, Integer timeout, Integer responseBufferSize)
            throws IllegalArgumentException, IllegalStateException, BTerminalException {
        this.checkFunctionUnitCard(icc);
        this.checkFunctionalUnitExists(icc);
        // Qualifier 0 needs keyboard unit 80, qualifier 1 needs a biometric unit 112-116.
        this.checkQualifierAuthentication(qualifier);
        byte[] datafield = dataObjectFactory.createDataPerformVerfication(
            (byte)pinLength, (byte)pinCoding, insertPosition, cardCommand, promptMsg, successMsg, failedMsg, timeout);
        Command command = this.buildCTBCSCommand((byte)24,
            (byte)icc,
            (byte)qualifier, datafield, null);
        // 4 bytes are added to the caller's size, or 17 is used, and sendTerminalCommand adds 2
        // more: null gives 19 at the driver, 10 gives 16.
        return this.sendTerminalCommand(command, responseBufferSize != null ? responseBufferSize+4 : 17 );
    }

    /**
     * Used to modify a PIN or biometrical datas
     * @param icc number of functional unit of Card (1-14)
     * @param qualifier qualifies PIN by buffer or biometrical unit<br>
     *              0 = by keyboard<br>
     *              1 = by biometrical data
     * @param pinLength PIN length to check
     * @param pinCoding coding of PIN
     * @param pinInsertPosition position to insert PIN in card command
     * @param newPinInsertPosition position to insert new PIN in card command
     * @param cardCommand card command to transmit
     * @param promptMsg for display to request the PIN
     * @param successMsg for display if correct old PIN verification
     * @param failedMsg for display error at old PIN verification
     * @param promptNewMsg for display to request new PIN
     * @param repeatNewMsg for display to request new PIN repetition
     * @param repeatFailedMsg for display repetition error
     * @param timeout to limit the input operation in seconds
     * @param responseBufferSize max. response buffer expected
     * @return response data
     */
    public Response modifyVerificationData(int icc, int qualifier, int pinLength, int pinCoding, int pinInsertPosition, int newPinInsertPosition,
            Command cardCommand, String promptMsg, String successMsg, String failedMsg, String promptNewMsg,
            String repeatNewMsg, String repeatFailedMsg, Integer timeout, Integer responseBufferSize)
            throws IllegalArgumentException, IllegalStateException, BTerminalException {
        this.checkFunctionUnitCard(icc);
        this.checkFunctionalUnitExists(icc);
        this.checkQualifierAuthentication(qualifier);
        byte[] datafield = dataObjectFactory.createDataModifyVerficationData(
            (byte)pinLength, (byte)pinCoding, pinInsertPosition, newPinInsertPosition, cardCommand,
            promptMsg, successMsg, failedMsg,
            promptNewMsg, repeatNewMsg, repeatFailedMsg,timeout);
        Command command = this.buildCTBCSCommand(
            (byte)25,
            (byte)icc,
            (byte)qualifier, datafield, null);
        // Same rule as performVerification, with a default of 32 (34 at the driver).
        return this.sendTerminalCommand(command, responseBufferSize!=null ? responseBufferSize+4 : 32);
    }
    
    /**
     * Qualifier 0 passes while the unit list is still empty. Qualifier 1 is rejected in that
     * state, because an empty list contains none of 112-116, so the list must be loaded first for
     * biometric verification.
     */
    private void checkQualifierAuthentication(int qualifier){
        switch(qualifier){
            case 0:
                this.checkFunctionalUnitExists(80);        
                break;
            case 1:
                if(this.functionalUnitList != null 
                        && !this.functionalUnitList.contains(112)
                        && !this.functionalUnitList.contains(113)
                        && !this.functionalUnitList.contains(114)
                        && !this.functionalUnitList.contains(115)
                        && !this.functionalUnitList.contains(116)
                        ){
                    throw new IllegalArgumentException("no biometrical unit present at terminal, biometrical authentication not possible");
                }
                break;
            default:
                throw new IllegalArgumentException("illegal qualifier for authentication unit");        
        }
    }
    
    /**
     * Identifies the functional units are present.
     * @return present functional units for biometrial authentication.
     */    
    public synchronized List<Integer> getBiometricalUnitList() throws IllegalStateException, IllegalArgumentException, BTerminalException{
        this.prepareSubUnitList();
        // Returns a new copy filtered by the superclass constant, so callers may change it without
        // touching the cache.
        List<Integer> result = new ArrayList<Integer>(this.functionalUnitList);
        result.retainAll(FU_BIOMETRICAL_UNIT_LIST);
        return result;
    }

    /**
     * Identifies the functional units are present.
     * @return present functional units for remote ICC operation.
     */    
    public synchronized List<Integer> getICCUnitList() throws IllegalStateException, IllegalArgumentException, BTerminalException{
        this.prepareSubUnitList();
        // Same as getBiometricalUnitList, filtered to the ICC units.
        List<Integer> result = new ArrayList<Integer>(this.functionalUnitList);
        result.retainAll(FU_ICC_UNIT_LIST);
        return result;
    }

    /**
     * Identifies the biometrical authentication unit is present.
     * @return true if biometrial functional unit present else false
     */    
    public boolean isBiometricalUnitPresent() throws IllegalStateException, IllegalArgumentException, BTerminalException {
        return !this.getBiometricalUnitList().isEmpty();
    }

    /**
     * Identifies the display is exists
     * @return true if display available false else
     */
    public boolean isDisplayPresent() throws IllegalStateException, IllegalArgumentException, BTerminalException{
        // Loads the unit list on first use, which may send a status command to the terminal.
        return this.getFunctionalUnitList().contains(64);
    }    
    
    /**
     * Identifies the keyboard is present.
     * @return true if keyboard exists false else 
     */
    public boolean isKeyboardPresent() throws IllegalStateException, IllegalArgumentException, BTerminalException{
        return this.getFunctionalUnitList().contains(80);
    }

    /**
     * Identifies the printer is exists
     * @return true if printer available false else
     */    
    public boolean isPrinterPresent() throws IllegalStateException, IllegalArgumentException, BTerminalException{
        return this.getFunctionalUnitList().contains(96);
    }

    /**
     * ICC units are numbered 1-14.
     */
    private void checkFunctionUnitCard(int fuICC){
        if(fuICC < 1){
            throw new IllegalArgumentException("functional unit ICC " + fuICC + " must be greater equals 1" );
        }
        if(fuICC > 14){
            throw new IllegalArgumentException("functional unit ICC " + fuICC + " must be less equals 14" );
        }
    }

    /**
     * 0 is the terminal itself, 1-14 are ICCs.
     */
    private void checkFUTerminalOrICC(int fu) {
        if(fu < 0){
            throw new IllegalArgumentException("functional unit must be greater equals 0");
        }
        if(fu > 14){
            throw new IllegalArgumentException("functional unit must be less equals 14");
        }
    }

    private void checkRequestEjectICC(int icc, int messageQualifier) {
        this.checkFunctionUnitCard(icc);
        this.checkFunctionalUnitExists(icc);
        this.checkMessageQualifier(messageQualifier);
    }

    private void checkFunctionalUnitExists(int fu) {
        // An empty list means the units have not been loaded yet, so every unit number is accepted
        // until getFunctionalUnitList fills it.
        if(this.functionalUnitList != null && !this.functionalUnitList.isEmpty() && !this.functionalUnitList.contains(fu) ){
            throw new IllegalArgumentException("functional unit " + fu +" does not exist, existing functional units are: " + this.functionalUnitList);
        }
    }

    /**
     * Qualifier 0 expects no response data (null); 1 or 2 reserve 40 bytes. This check is also
     * used by requestICC, not only by reset.
     */
    private Integer checkResponseQualifier(int qualifier) {
        Integer responseBufferSize = null;
        switch(qualifier){
            case 0:
                break;
            case 1:
            case 2:
                responseBufferSize = 40;
                break;
            default:
                throw new IllegalArgumentException("command qualifier to reset ICC must be 0, 1 or 2");
        }
        return responseBufferSize;
    }

    /**
     * These values are added to a command qualifier in requestICC and ejectICC, so no other value
     * is allowed.
     */
    private void checkMessageQualifier(int messageQualifier) {
        switch(messageQualifier){
            case 0:
            case 240:
                return;
            default:
                throw new IllegalArgumentException("display must be 0 or 240");
        }
    }
    
    private void prepareSubUnitList() throws IllegalStateException, IllegalArgumentException, BTerminalException {
        // Sends the status request only while the cache is empty; after that the cached list is
        // used.
        if(this.functionalUnitList == null || this.functionalUnitList.isEmpty()){
            this.getFunctionalUnitList();
        }
    }        
}
