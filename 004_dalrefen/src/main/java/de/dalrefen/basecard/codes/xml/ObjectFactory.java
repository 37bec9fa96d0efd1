package de.dalrefen.basecard.codes.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the de.dalrefen.basecard.codes.xml package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.dalrefen.basecard.codes.xml
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link CommandResponseCodes }
     * 
     */
    public CommandResponseCodes createCommandResponseCodes() {
        // JAXB looks up this @XmlRegistry class when it builds a context for the package. Every
        // method returns a new instance on each call and sets no fields. Elements marked required,
        // such as a header or a code, must be set by the caller before marshalling.
        return new CommandResponseCodes();
    }

    /**
     * Create an instance of {@link Elements }
     * 
     */
    public Elements createElements() {
        return new Elements();
    }

    /**
     * Create an instance of {@link Groups }
     * 
     */
    public Groups createGroups() {
        return new Groups();
    }

    /**
     * Create an instance of {@link Messages }
     * 
     */
    public Messages createMessages() {
        return new Messages();
    }

    /**
     * Create an instance of {@link Message }
     * 
     */
    public Message createMessage() {
        return new Message();
    }

    /**
     * Create an instance of {@link RefMessage }
     * 
     */
    public RefMessage createRefMessage() {
        return new RefMessage();
    }

    /**
     * Create an instance of {@link RefsMessages }
     * 
     */
    public RefsMessages createRefsMessages() {
        return new RefsMessages();
    }

    /**
     * Create an instance of {@link ChoiceMessages }
     * 
     */
    public ChoiceMessages createChoiceMessages() {
        return new ChoiceMessages();
    }

    /**
     * Create an instance of {@link Commands }
     * 
     */
    public Commands createCommands() {
        return new Commands();
    }

    /**
     * Create an instance of {@link Command }
     * 
     */
    public Command createCommand() {
        return new Command();
    }

    /**
     * Create an instance of {@link RefCommand }
     * 
     */
    public RefCommand createRefCommand() {
        return new RefCommand();
    }

    /**
     * Create an instance of {@link RefsCommands }
     * 
     */
    public RefsCommands createRefsCommands() {
        return new RefsCommands();
    }

    /**
     * Create an instance of {@link ChoiceCommands }
     * 
     */
    public ChoiceCommands createChoiceCommands() {
        return new ChoiceCommands();
    }

    /**
     * Create an instance of {@link CommandHeader }
     * 
     */
    public CommandHeader createCommandHeader() {
        return new CommandHeader();
    }

    /**
     * Create an instance of {@link CommandData }
     * 
     */
    public CommandData createCommandData() {
        // absent, length, min and max all start as null. absent is null, not false.
        return new CommandData();
    }

    /**
     * Create an instance of {@link CommandLe }
     * 
     */
    public CommandLe createCommandLe() {
        return new CommandLe();
    }

    /**
     * Create an instance of {@link CommandRaw }
     * 
     */
    public CommandRaw createCommandRaw() {
        // The header starts null even though the schema requires it. The quality list is only
        // created on the first getQuality call.
        return new CommandRaw();
    }

    /**
     * Create an instance of {@link ChangedCommandMessages }
     * 
     */
    public ChangedCommandMessages createChangedCommandMessages() {
        return new ChangedCommandMessages();
    }

    /**
     * Create an instance of {@link ChangedCommandMessage }
     * 
     */
    public ChangedCommandMessage createChangedCommandMessage() {
        return new ChangedCommandMessage();
    }

    /**
     * Create an instance of {@link ResponseCodes }
     * 
     */
    public ResponseCodes createResponseCodes() {
        return new ResponseCodes();
    }

    /**
     * Create an instance of {@link ResponseCode }
     * 
     */
    public ResponseCode createResponseCode() {
        return new ResponseCode();
    }

    /**
     * Create an instance of {@link RefResponseCode }
     * 
     */
    public RefResponseCode createRefResponseCode() {
        return new RefResponseCode();
    }

    /**
     * Create an instance of {@link RefsResponseCodes }
     * 
     */
    public RefsResponseCodes createRefsResponseCodes() {
        return new RefsResponseCodes();
    }

    /**
     * Create an instance of {@link ChoiceResponseCodes }
     * 
     */
    public ChoiceResponseCodes createChoiceResponseCodes() {
        return new ChoiceResponseCodes();
    }

    /**
     * Create an instance of {@link ResponseCodeCode }
     * 
     */
    public ResponseCodeCode createResponseCodeCode() {
        return new ResponseCodeCode();
    }

    /**
     * Create an instance of {@link ResponseCodeRaw }
     * 
     */
    public ResponseCodeRaw createResponseCodeRaw() {
        // code starts null even though the schema requires it. quality is optional and stays null
        // unless set.
        return new ResponseCodeRaw();
    }

    /**
     * Create an instance of {@link ChangedResponseCodeMessages }
     * 
     */
    public ChangedResponseCodeMessages createChangedResponseCodeMessages() {
        return new ChangedResponseCodeMessages();
    }

    /**
     * Create an instance of {@link ChangedResponseCodeMessage }
     * 
     */
    public ChangedResponseCodeMessage createChangedResponseCodeMessage() {
        return new ChangedResponseCodeMessage();
    }

    /**
     * Create an instance of {@link GroupsMessages }
     * 
     */
    public GroupsMessages createGroupsMessages() {
        return new GroupsMessages();
    }

    /**
     * Create an instance of {@link GroupMessages }
     * 
     */
    public GroupMessages createGroupMessages() {
        return new GroupMessages();
    }

    /**
     * Create an instance of {@link RefGroupMessages }
     * 
     */
    public RefGroupMessages createRefGroupMessages() {
        return new RefGroupMessages();
    }

    /**
     * Create an instance of {@link RefsGroupsMessages }
     * 
     */
    public RefsGroupsMessages createRefsGroupsMessages() {
        return new RefsGroupsMessages();
    }

    /**
     * Create an instance of {@link GroupsCommands }
     * 
     */
    public GroupsCommands createGroupsCommands() {
        return new GroupsCommands();
    }

    /**
     * Create an instance of {@link GroupCommands }
     * 
     */
    public GroupCommands createGroupCommands() {
        return new GroupCommands();
    }

    /**
     * Create an instance of {@link CommandTypes }
     * 
     */
    public CommandTypes createCommandTypes() {
        return new CommandTypes();
    }

    /**
     * Create an instance of {@link RefGroupCommands }
     * 
     */
    public RefGroupCommands createRefGroupCommands() {
        return new RefGroupCommands();
    }

    /**
     * Create an instance of {@link RefsGroupsCommands }
     * 
     */
    public RefsGroupsCommands createRefsGroupsCommands() {
        return new RefsGroupsCommands();
    }

    /**
     * Create an instance of {@link GroupsResponseCodes }
     * 
     */
    public GroupsResponseCodes createGroupsResponseCodes() {
        return new GroupsResponseCodes();
    }

    /**
     * Create an instance of {@link GroupResponseCodes }
     * 
     */
    public GroupResponseCodes createGroupResponseCodes() {
        return new GroupResponseCodes();
    }

    /**
     * Create an instance of {@link ResponseCodeTypes }
     * 
     */
    public ResponseCodeTypes createResponseCodeTypes() {
        return new ResponseCodeTypes();
    }

    /**
     * Create an instance of {@link RefGroupResponseCodes }
     * 
     */
    public RefGroupResponseCodes createRefGroupResponseCodes() {
        return new RefGroupResponseCodes();
    }

    /**
     * Create an instance of {@link RefsGroupsResponseCodes }
     * 
     */
    public RefsGroupsResponseCodes createRefsGroupsResponseCodes() {
        return new RefsGroupsResponseCodes();
    }

}
