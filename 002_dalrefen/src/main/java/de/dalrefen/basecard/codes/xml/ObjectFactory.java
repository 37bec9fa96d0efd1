package de.dalrefen.basecard.codes.xml;

import jakarta.xml.bind.annotation.XmlRegistry;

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
        // ResponseCode is also listed through @XmlSeeAlso on ResponseCodeRaw, so it stays known to
        // the context from either place.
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
        // The Groups* types expose live lists that start as null and are created by their getters.
        // Instances made here therefore hold no groups until something is added.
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
        // The Ref* and Refs* types hold XmlIDREF lists. Each object added must carry a non-null
        // XmlID value, such as GroupResponseCodes.id, or the reference cannot be written. The
        // target must also be written in the same document for the reference to resolve on read.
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
        // Holds a live list of ResponseCodeRaw entries that starts as null and is created by its
        // getter.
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
