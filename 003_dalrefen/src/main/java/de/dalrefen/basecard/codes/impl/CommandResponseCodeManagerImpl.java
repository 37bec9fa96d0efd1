/*
 * Loads a catalogue of commands and response codes from an XML document at a URL, validating it
 * against a schema, and answers searches over it. The public findEntries first turns any Searcher
 * into a DiscreteSearcher and checks the catalogue's context. It then walks the group tree and
 * then the plain elements through a family of overloaded private findEntries methods. Each of
 * these unwraps one level of the bound XML tree and applies the command or response-code searcher
 * at that level. getResponseCode runs two such searches and, when exactly one response code
 * matches, builds a new ResponseCode through ObjectFactory with the code, command header and
 * message resolved for the searched combination. After construction this class only reads the
 * parsed tree, and every search collects into its own new list.
 */
package de.dalrefen.basecard.codes.impl;

import de.dalrefen.basecard.codes.CommandResponseCodeManager;
import de.dalrefen.basecard.codes.CommandSearcher;
import de.dalrefen.basecard.codes.ContextSearcher;
import de.dalrefen.basecard.codes.DiscreteSearcher;
import de.dalrefen.basecard.codes.ResponseCodeSearcher;
import de.dalrefen.basecard.codes.Searcher;
import de.dalrefen.basecard.codes.xml.ChangedCommandMessage;
import de.dalrefen.basecard.codes.xml.ChangedResponseCodeMessage;
import de.dalrefen.basecard.codes.xml.ChoiceCommands;
import de.dalrefen.basecard.codes.xml.ChoiceResponseCodes;
import de.dalrefen.basecard.codes.xml.Command;
import de.dalrefen.basecard.codes.xml.CommandHeader;
import de.dalrefen.basecard.codes.xml.CommandRaw;
import de.dalrefen.basecard.codes.xml.CommandResponseCodes;
import de.dalrefen.basecard.codes.xml.Commands;
import de.dalrefen.basecard.codes.xml.GroupCommands;
import de.dalrefen.basecard.codes.xml.GroupResponseCodes;
import de.dalrefen.basecard.codes.xml.GroupsCommands;
import de.dalrefen.basecard.codes.xml.GroupsResponseCodes;
import de.dalrefen.basecard.codes.xml.Message;
import de.dalrefen.basecard.codes.xml.ObjectFactory;
import de.dalrefen.basecard.codes.xml.RefCommand;
import de.dalrefen.basecard.codes.xml.RefGroupCommands;
import de.dalrefen.basecard.codes.xml.RefGroupResponseCodes;
import de.dalrefen.basecard.codes.xml.RefMessage;
import de.dalrefen.basecard.codes.xml.ResponseCode;
import de.dalrefen.basecard.codes.xml.ResponseCodeCode;
import de.dalrefen.basecard.codes.xml.ResponseCodeRaw;
import de.dalrefen.basecard.codes.xml.ResponseCodes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CommandResponseCodeManagerImpl implements CommandResponseCodeManager {

    private static final Logger LOG = Logger
            .getLogger(CommandResponseCodeManagerImpl.class);
    /**
     * Context string of the loaded catalogue root. A search only proceeds when its context
     * searcher accepts this value, and getContext returns it.
     */
    private final String context;
    /**
     * Root of the unmarshalled catalogue. The constructor overwrites the null initializer before
     * it returns normally.
     */
    protected CommandResponseCodes commandResponseCodes = null;

    /**
     * Reads and validates the whole document eagerly, so a malformed or schema-invalid catalogue
     * fails here rather than in a later search. A null URL is rejected before any stream is
     * opened. SAX, JAXB and parser-configuration failures all surface as IOException with the
     * original exception as cause.
     */
    public CommandResponseCodeManagerImpl(URL commandResponseCodes)
            throws IllegalArgumentException, IOException {
        super();
        if (commandResponseCodes == null) {
            throw new IllegalArgumentException("URL not permitted as null");
        }
        InputStream in = null;
        try {
            JAXBContext jc = JAXBContext.newInstance(CommandResponseCodes.class);
            Unmarshaller u = jc.createUnmarshaller();
            SchemaFactory schemaFactory = SchemaFactory
                    .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // XSD_URL is the schema every document must satisfy; once it is set on the
            // unmarshaller, unmarshal rejects invalid content with a JAXBException.
            Schema schema = schemaFactory.newSchema(XSD_URL);
            u.setSchema(schema);
            in = commandResponseCodes.openStream();
            InputSource xmlSource = new InputSource(in);
            // parse without resolving external entities
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The JAXB binding is resolved by element namespaces, so the reader has to report
            // them.
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            // Unmarshalling through a SAXSource makes JAXB read with the reader configured above
            // instead of a default parser of its own.
            this.commandResponseCodes = (CommandResponseCodes) u
                    .unmarshal(new SAXSource(xmlReader, xmlSource));
            // context is final and assigned only here, so any exception above leaves no instance
            // behind.
            this.context = this.commandResponseCodes.getContext();
        } catch (SAXException ex) {
            throw new IOException(ex.getMessage(), ex);
        } catch (JAXBException ex) {
            throw new IOException(ex.getMessage(), ex);
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            // in stays null if opening the stream failed. An IOException from close replaces any
            // exception already on its way out of the try block.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Returns a new list holding each matching entry at most once, in document order, with group
     * members ahead of plain elements. An unsupported result class is rejected only after the
     * searcher has been converted. If the context searcher rejects this catalogue's context, the
     * list comes back empty. Example: with Command.class and a searcher that implements only
     * CommandSearcher, the default ContextSearcherImpl decides the context test, and the result
     * holds every command the searcher accepts, including those inside groups it accepts.
     */
    @Override
    public <T> Collection<T> findEntries(Class<T> searchResultClass,
            Searcher searcher) throws IllegalArgumentException {
        List<T> result = new ArrayList<T>();
        DiscreteSearcher ds = createDiscreteSearcher(searcher);
        if (!(SEARCH_RESULT_CLASS_LIST.contains(searchResultClass))) {
            throw new IllegalArgumentException("not supported result class");
        }
        // The context slot is null only when the caller passes its own DiscreteSearcher with no
        // context searcher, and that case accepts any context.
        if ((ds.getContextSearcher() == null)
                || (ds.getContextSearcher().matches(context))) {
            // Response codes are collected from the group tree before the top-level elements;
            // commands below follow the same order.
            if (ResponseCode.class.equals(searchResultClass)) {
                if (this.commandResponseCodes.getGroups() != null) {
                    findEntries(searchResultClass, result, ds,
                            this.commandResponseCodes.getGroups()
                                    .getGroupsResponseCodes());
                }
                if (this.commandResponseCodes.getElements() != null) {
                    findEntries(searchResultClass, result, ds,
                            this.commandResponseCodes.getElements()
                                    .getResponseCodes());
                }
            } else if (Command.class.equals(searchResultClass)) {
                if (this.commandResponseCodes.getGroups() != null) {
                    findEntries(searchResultClass, result, ds,
                            this.commandResponseCodes.getGroups()
                                    .getGroupsCommands());
                }
                if (this.commandResponseCodes.getElements() != null) {
                    findEntries(searchResultClass, result, ds,
                            this.commandResponseCodes.getElements()
                                    .getCommands());
                }
            }
        }
        return result;
    }

    /**
     * Yields a copy only when the searcher selects exactly one response code; zero or several
     * matches give null. The command is optional. When the same searcher does not select exactly
     * one command, the copy is built without a command id and without command-specific messages. A
     * SAXException signals that the response code and the command declare conflicting messages for
     * each other.
     */
    @Override
    public ResponseCode getResponseCode(Searcher searcher)
            throws IllegalArgumentException, SAXException {
        ResponseCode r = null;
        Command c = null;
        // This searcher is built separately from the one findEntries builds internally, because
        // makeCopy needs it for the searched code and the header bytes.
        DiscreteSearcher ds = createDiscreteSearcher(searcher);
        Collection<ResponseCode> responseCodeCollection = this
                .findEntries(ResponseCode.class, searcher);
        if ((responseCodeCollection != null)
                && (!responseCodeCollection.isEmpty())
                && (responseCodeCollection.size() == 1)) {
            r = responseCodeCollection.iterator().next();
            Collection<Command> commandCollection = this.findEntries(
                    Command.class, searcher);
            if ((commandCollection != null)
                    && (!commandCollection.isEmpty())
                    && (commandCollection.size() == 1)) {
                c = commandCollection.iterator().next();
            }
        }
        return this.makeCopy(r, c, ds);
    }

    /**
     * Builds the copy from new ObjectFactory objects, base fields first, then the message. A null
     * r gives null even when c is set.
     */
    private ResponseCode makeCopy(ResponseCode r, Command c, DiscreteSearcher ds)
            throws SAXException {
        ResponseCode result = null;
        if (r != null) {
            ObjectFactory of = new ObjectFactory();
            result = this.createBaseCopy(r, c, ds, of);
            this.copyMessages(r, c, result, of);
        }
        return result;
    }

    /**
     * Scans the changed messages that r declares in its commands section. It returns {value, id}
     * of the message tied to command c, or {null, null} when no entry names c. The whole list is
     * scanned, so when several entries name c the last one wins.
     */
    private String[] copyResponseCodeMessage(ResponseCode r, Command c,
            ResponseCode result, ObjectFactory of) throws SAXException {
        String[] messageMid = new String[] { null, null };
        if ((r.getCommands() != null)
                && (r.getCommands().getChangedMessages() != null)
                && (r.getCommands().getChangedMessages().getChangedMessage() != null)
                && (!r.getCommands().getChangedMessages().getChangedMessage()
                        .isEmpty())) {
            List<ChangedResponseCodeMessage> lcrm = r.getCommands()
                    .getChangedMessages().getChangedMessage();
            if (lcrm != null) {
                for (ChangedResponseCodeMessage crm : lcrm) {
                    // check has already guaranteed a single Message ref, so the cast and get(0)
                    // below cannot fail.
                    if (this.check(c, crm)) {
                        Message tmp = Message.class.cast(crm.getMessage()
                                .getRef().get(0));
                        messageMid[0] = tmp.getValue();
                        messageMid[1] = tmp.getId();
                    }
                }
            }
        }
        return messageMid;
    }

    /**
     * Mirror of copyResponseCodeMessage: collects the message that c declares for response code r.
     * The last matching entry wins.
     */
    private String[] copyCommandMessage(ResponseCode r, Command c,
            ResponseCode result, ObjectFactory of) throws SAXException {
        String[] messageMid = new String[] { null, null };
        if ((c.getResponseCodes() != null)
                && (c.getResponseCodes().getChangedMessages() != null)
                && (c.getResponseCodes().getChangedMessages()
                        .getChangedMessage() != null)
                && (!c.getResponseCodes().getChangedMessages()
                        .getChangedMessage().isEmpty())) {
            List<ChangedCommandMessage> lccm = c.getResponseCodes()
                    .getChangedMessages().getChangedMessage();
            if (lccm != null) {
                for (ChangedCommandMessage ccm : lccm) {
                    if (this.check(r, ccm)) {
                        Message tmp = Message.class.cast(ccm.getMessage()
                                .getRef().get(0));
                        messageMid[0] = tmp.getValue();
                        messageMid[1] = tmp.getId();
                    }
                }
            }
        }
        return messageMid;
    }

    /**
     * Merges the response-code side (message1, mid1) with the command side (message2, mid2). A
     * side counts as set only when both of its parts are set. If only one side is set, that side
     * wins. If neither is set, {null, null} keeps the global message. If both are set, they must
     * agree. Example: ("A","1") with (null,null) gives {"A","1"}, while ("A","1") with ("B","1")
     * leaves the result null and checkMessagesValid throws.
     */
    private String[] checkGetMessage(String message1, String mid1,
            String message2, String mid2) throws SAXException {
        String[] messageMid = null;
        boolean m1Null = ((message1 == null) && (mid1 == null));
        boolean m2Null = ((message2 == null) && (mid2 == null));
        boolean m1NotNull = ((message1 != null) && (mid1 != null));
        boolean m2NotNull = ((message2 != null) && (mid2 != null));
        if (m1NotNull && m2Null) {
            messageMid = new String[] { message1, mid1 };
        } else if (m1Null && m2NotNull) {
            messageMid = new String[] { message2, mid2 };
        } else if ((m1Null && m2Null) || (message1 == null) || (mid1 == null)) {
            LOG.debug("no more specific message found using global message");
            messageMid = new String[] { null, null };
        } else if (message1.equals(message2) && mid1.equals(mid2)) {
            messageMid = new String[] { message1, mid1 };
        }
        // Only a null result is checked. A null result arises only when message1 and mid1 are both
        // set and that pair differs from the command side, so the check always throws then.
        this.checkMessagesValid((messageMid == null), message1, mid1, message2,
                mid2);
        return messageMid;
    }

    /**
     * Reports which part disagrees, comparing message texts before ids. A null message2 or mid2
     * compares unequal. For example, ("A","1") against ("A",null) passes the text test and is
     * reported as an id conflict.
     */
    private void checkMessagesValid(boolean checkedRequired, String message1,
            String mid1, String message2, String mid2) throws SAXException {
        if (checkedRequired) {
            boolean messageNotEquals = !(message1.equals(message2));
            if (messageNotEquals) {
                throw new SAXException(
                        "different specific changed messages for combination of command and response code found: '"
                                + message1 + "' <> '" + message2);

            }
            boolean mIDNotEquals = !mid1.equals(mid2);
            if (mIDNotEquals) {
                throw new SAXException(
                        "different specific changed message ids for combination of command and response code found: '"
                                + mid1 + "' <> '" + mid2);
            }
        }
    }

    /**
     * Starts from r's global message and overrides its value and id with the specific message for
     * the pair r and c, when one exists. Without a command, only the global message is copied.
     * checkGetMessage returns both parts set or both null, so the two null tests below either both
     * apply or both skip.
     */
    private void copyMessages(ResponseCode r, Command c, ResponseCode result,
            ObjectFactory of) throws SAXException {
        RefMessage rm = of.createRefMessage();
        Message m = this.createBaseMessageCopy(r, result, of, rm);
        if (c != null) {
            String[] messageMid1 = this.copyResponseCodeMessage(r, c, result, of);
            String message1 = messageMid1[0];
            String mid1 = messageMid1[1];

            String[] messageMid2 = this.copyCommandMessage(r, c, result, of);
            String message2 = messageMid2[0];
            String mid2 = messageMid2[1];

            String[] messageMid = this.checkGetMessage(message1, mid1,
                    message2, mid2);
            String message = messageMid[0];
            String mid = messageMid[1];

            if (message != null) {
                m.setValue(message);
            }
            if (mid != null) {
                m.setId(mid);
            }
        }
    }

    /**
     * Attaches a new Message to result through rm before filling it, so result always carries a
     * message reference even when r has none. The value and id are copied only when r references
     * exactly one entry and that entry is a Message.
     */
    private Message createBaseMessageCopy(ResponseCode r, ResponseCode result,
            ObjectFactory of, RefMessage rm) {
        Message m = of.createMessage();
        result.setMessage(rm);
        rm.getRef().add(m);
        if ((r.getMessage() != null)
                && (r.getMessage().getRef() != null)
                && (!r.getMessage().getRef().isEmpty())
                && (r.getMessage().getRef().size() == 1)
                && (Message.class.isInstance(r.getMessage().getRef().get(0)))) {
            Message message = Message.class.cast(r.getMessage().getRef().get(0));
            m.setValue(message.getValue());
            m.setId(message.getId());
        }
        return m;
    }

    /**
     * Copies r's descriptive fields but takes the code from the first response code type of the
     * searcher rather than from r, so the copy reports the code that was searched for. This
     * requires ds to carry a response code searcher with at least one type. The command copy
     * carries only c's id, when c is given, plus a header from copyHeader.
     */
    private ResponseCode createBaseCopy(ResponseCode r, Command c,
            DiscreteSearcher ds, ObjectFactory of) {
        ResponseCode result = of.createResponseCode();
        result.setName(r.getName());
        result.setDescription(r.getDescription());
        result.setId(r.getId());
        result.setQuality(r.getQuality());
        ResponseCodeCode rcc = of.createResponseCodeCode();
        ResponseCodeRaw rr = ds.getResponseCodeSearcher()
                .getResponseCodeTypes().getType().get(0);
        rcc.setCode(rr.getCode().getCode());
        result.setCode(rcc);
        Command cmd = of.createCommand();
        if (c != null) {
            cmd.setId(c.getId());
        }
        this.copyHeader(cmd, ds, of);
        // The command is wrapped as a single-entry RefCommand inside ChoiceCommands, the same
        // shape findEntries(ChoiceCommands) reads through getCommand().getRef().get(0).
        ChoiceCommands cc = of.createChoiceCommands();
        RefCommand cm = of.createRefCommand();
        cm.getRef().add(cmd);
        cc.setCommand(cm);
        result.setCommands(cc);
        return result;
    }

    /**
     * Without a command searcher or command types the header falls back to four zero bytes.
     * Otherwise it comes from the first type, which must be a CommandRaw.
     */
    private void copyHeader(Command cmd, DiscreteSearcher ds, ObjectFactory of) {
        CommandHeader h = of.createCommandHeader();
        // When command types are present, their type list must hold at least one entry for get(0)
        // below.
        if ((ds.getCommandSearcher() == null)
                || (ds.getCommandSearcher().getCommandTypes() == null)) {
            h.setHeader(new byte[4]);
        } else {
            CommandRaw cr = ds.getCommandSearcher()
                    .getCommandTypes().getType().get(0);
            h.setHeader(cr.getHeader().getHeader());
        }
        cmd.setHeader(h);
    }

    /**
     * The referenced response code must be the very same instance as r (identity, not equals), and
     * both references must hold exactly one entry. A true result guarantees that the cast of the
     * first message ref in copyCommandMessage succeeds.
     */
    private boolean check(ResponseCode r, ChangedCommandMessage ccm) {
        if ((ccm.getResponseCode() == null)
                || (ccm.getResponseCode().getRef() == null)
                || (ccm.getResponseCode().getRef().isEmpty())) {
            return false;
        } else if ((ccm.getResponseCode().getRef().size() != 1)
                || (ccm.getResponseCode().getRef().get(0) != r)) {
            return false;
        } else if (ccm.getMessage() != null) {
            if ((ccm.getMessage().getRef() == null)
                    || (ccm.getMessage().getRef().isEmpty())) {
                return false;
            } else if (ccm.getMessage().getRef().size() != 1) {
                return false;
            } else {
                return Message.class
                        .isInstance(ccm.getMessage().getRef().get(0));
            }
        } else {
            return false;
        }
    }

    /**
     * Response-code-side counterpart of the check above. It is true only when crm names exactly
     * the instance c in a single-entry command reference and carries exactly one ref, which must
     * be a Message. c comes from the same parsed tree through findEntries, so the identity test
     * compares objects of that tree.
     */
    private boolean check(Command c, ChangedResponseCodeMessage crm) {
        if ((crm.getCommand() == null) || (crm.getCommand().getRef() == null)
                || (crm.getCommand().getRef().isEmpty())) {
            return false;
        } else if ((crm.getCommand().getRef().size() != 1)
                || (crm.getCommand().getRef().get(0) != c)) {
            return false;
        } else if (crm.getMessage() != null) {
            if ((crm.getMessage().getRef() == null)
                    || (crm.getMessage().getRef().isEmpty())) {
                return false;
            } else if (crm.getMessage().getRef().size() != 1) {
                return false;
            } else {
                return Message.class
                        .isInstance(crm.getMessage().getRef().get(0));
            }
        } else {
            return false;
        }
    }

    /**
     * Being final, this method keeps reporting the same field that every search tests against.
     */
    @Override
    public final String getContext() {
        return context;
    }

    /**
     * Normalises any searcher into the three slots of a DiscreteSearcher. A DiscreteSearcher is
     * used as is. Otherwise each slot receives the searcher itself when it implements that role,
     * so one object may act as context, command and response code searcher at once. The context
     * slot falls back to a new ContextSearcherImpl and the other two to null, so a null searcher
     * yields only that default.
     */
    private DiscreteSearcher createDiscreteSearcher(Searcher searcher) {
        DiscreteSearcher ds = null;
        if (DiscreteSearcher.class.isInstance(searcher)) {
            ds = (DiscreteSearcher) searcher;
        } else {
            ContextSearcher ctx = null;
            CommandSearcher c = null;
            ResponseCodeSearcher rc = null;
            if (ContextSearcher.class.isInstance(searcher)) {
                ctx = (ContextSearcher) searcher;
            } else {
                ctx = new ContextSearcherImpl();
            }
            if (CommandSearcher.class.isInstance(searcher)) {
                c = (CommandSearcher) searcher;
            }
            if (ResponseCodeSearcher.class.isInstance(searcher)) {
                rc = (ResponseCodeSearcher) searcher;
            }
            ds = new DiscreteSearcherImpl(ctx, c, rc);
        }
        return ds;
    }

    /**
     * Visits the base first. It then follows either the direct command reference or, when there is
     * none, the first non-empty alternative among group reference, group references and plain
     * references. Once an alternative is non-empty, the later ones are ignored even if it holds no
     * Command or GroupCommands.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds, ChoiceCommands cCommands) {
        if (cCommands != null) {
            this.findEntries(searchResultClass, resultList, ds,
                    cCommands.getBase());
            if (cCommands.getCommand() == null) {
                if (this.findEntriesCommands1(searchResultClass, resultList,
                        ds, cCommands)) {
                    return;
                }
                if (this.findEntriesCommands2(searchResultClass, resultList,
                        ds, cCommands)) {
                    return;
                }
                this.findEntriesCommands3(searchResultClass, resultList, ds,
                        cCommands);
            } else {
                // Only the first entry of a direct command reference is followed, and that
                // reference list must not be empty.
                Object obj = cCommands.getCommand().getRef().get(0);
                if (Command.class.isInstance(obj)) {
                    this.findEntries(searchResultClass, resultList, ds,
                            (Command) obj);
                }
            }
        }
    }

    /**
     * Follows each Command among the plain references and skips other objects. Returns whether the
     * list was non-empty, not whether anything was added.
     */
    private <T> boolean findEntriesCommands3(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds, ChoiceCommands cCommands) {
        boolean case3 = ((cCommands.getRefs() != null)
                && (cCommands.getRefs().getRefs() != null) && (!cCommands
                    .getRefs().getRefs().isEmpty()));
        if (case3) {
            for (Object obj : cCommands.getRefs().getRefs()) {
                if (Command.class.isInstance(obj)) {
                    this.findEntries(searchResultClass, resultList, ds,
                            (Command) obj);
                }
            }
        }
        return case3;
    }

    /**
     * Descends into each GroupCommands among the group references, so both the group filter and
     * the member filter apply.
     */
    private <T> boolean findEntriesCommands2(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds, ChoiceCommands cCommands) {
        boolean case2 = ((cCommands.getGroupRefs() != null)
                && (cCommands.getGroupRefs().getRefs() != null) && (!cCommands
                    .getGroupRefs().getRefs().isEmpty()));
        if (case2) {
            for (Object obj : cCommands.getGroupRefs().getRefs()) {
                if (GroupCommands.class.isInstance(obj)) {
                    this.findEntries(searchResultClass, resultList, ds,
                            (GroupCommands) obj);
                }
            }
        }
        return case2;
    }

    /**
     * Follows only the first entry of the single group reference, and reports true even when that
     * entry is not a GroupCommands.
     */
    private <T> boolean findEntriesCommands1(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds, ChoiceCommands cCommands) {
        boolean case1 = ((cCommands.getGroupRef() != null)
                && (cCommands.getGroupRef().getRef() != null) && (!cCommands
                    .getGroupRef().getRef().isEmpty()));
        if (case1) {
            Object obj = cCommands.getGroupRef().getRef().get(0);
            if (GroupCommands.class.isInstance(obj)) {
                this.findEntries(searchResultClass, resultList, ds,
                        (GroupCommands) obj);
            }
        }
        return case1;
    }

    /**
     * Response-code counterpart of the ChoiceCommands walk, with the same order of alternatives
     * and the same early stop.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            ChoiceResponseCodes cResponseCodes) {
        if (cResponseCodes != null) {
            this.findEntries(searchResultClass, resultList, ds,
                    cResponseCodes.getBase());
            if (cResponseCodes.getResponseCode() == null) {
                if (this.findEntriesResponses1(searchResultClass, resultList,
                        ds, cResponseCodes)) {
                    return;
                }
                if (this.findEntriesResponses2(searchResultClass, resultList,
                        ds, cResponseCodes)) {
                    return;
                }
                this.findEntriesResponses3(searchResultClass, resultList, ds,
                        cResponseCodes);
            } else {
                Object obj = cResponseCodes.getResponseCode().getRef().get(0);
                if (ResponseCode.class.isInstance(obj)) {
                    this.findEntries(searchResultClass, resultList, ds,
                            (ResponseCode) obj);
                }
            }
        }
    }

    /**
     * This method is protected, so a subclass can change how plain response code references are
     * followed.
     */
    protected <T> boolean findEntriesResponses3(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            ChoiceResponseCodes cResponseCodes) {
        boolean case3 = ((cResponseCodes.getRefs() != null)
                && (cResponseCodes.getRefs().getRefs() != null) && (!cResponseCodes
                    .getRefs().getRefs().isEmpty()));
        if (case3) {
            for (Object obj : cResponseCodes.getRefs().getRefs()) {
                if (ResponseCode.class.isInstance(obj)) {
                    this.findEntries(searchResultClass, resultList, ds,
                            (ResponseCode) obj);
                }
            }
        }
        return case3;
    }

    /**
     * Descends into each GroupResponseCodes among the group references and skips any other object.
     */
    private <T> boolean findEntriesResponses2(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            ChoiceResponseCodes cResponseCodes) {
        boolean case2 = ((cResponseCodes.getGroupRefs() != null)
                && (cResponseCodes.getGroupRefs().getRefs() != null) && (!cResponseCodes
                    .getGroupRefs().getRefs().isEmpty()));
        if (case2) {
            for (Object obj : cResponseCodes.getGroupRefs().getRefs()) {
                if (GroupResponseCodes.class.isInstance(obj)) {
                    this.findEntries(searchResultClass, resultList, ds,
                            (GroupResponseCodes) obj);
                }
            }
        }
        return case2;
    }

    /**
     * Only the first referenced group is followed, and true stops the caller from trying the other
     * alternatives.
     */
    private <T> boolean findEntriesResponses1(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            ChoiceResponseCodes cResponseCodes) {
        boolean case1 = ((cResponseCodes.getGroupRef() != null)
                && (cResponseCodes.getGroupRef().getRef() != null) && (!cResponseCodes
                    .getGroupRef().getRef().isEmpty()));
        if (case1) {
            Object obj = cResponseCodes.getGroupRef().getRef().get(0);
            if (GroupResponseCodes.class.isInstance(obj)) {
                this.findEntries(searchResultClass, resultList, ds,
                        (GroupResponseCodes) obj);
            }
        }
        return case1;
    }

    /**
     * Adds command when it is not already in the list and passes the command searcher. A command
     * that declares response codes must also pass the response code searcher on that declaration.
     * A missing searcher accepts everything. The cast throws ClassCastException unless
     * searchResultClass is Command or a supertype of it.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds, Command command) {
        if (command != null) {
            CommandSearcher cs = ds.getCommandSearcher();
            if ((!resultList.contains(command))
                    && ((cs == null) || (cs.matches(command)))) {
                if (command.getResponseCodes() == null) {
                    resultList.add(searchResultClass.cast(command));
                } else {
                    ResponseCodeSearcher rcs = ds.getResponseCodeSearcher();
                    if ((rcs == null)
                            || (rcs.matches(command.getResponseCodes()))) {
                        resultList.add(searchResultClass.cast(command));
                    }
                }
            }
        }
    }

    /**
     * Commands in a plain list are filtered one by one, with no group-level test.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds, Commands commands) {
        if (commands != null) {
            this.findCommandEntries(searchResultClass, resultList, ds,
                    commands.getCommand());
        }
    }

    /**
     * The group must pass the command searcher as a whole before its members are tested one by
     * one, so a rejected group hides all of its commands.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds, GroupCommands groupCommands) {
        if (groupCommands != null) {
            CommandSearcher cs = ds.getCommandSearcher();
            if ((cs == null) || (cs.matches(groupCommands))) {
                this.findEntries(searchResultClass, resultList, ds,
                        groupCommands.getCommands());
            }
        }
    }

    /**
     * A response code group is likewise tested as a whole first, so a rejected group hides all of
     * its response codes.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            GroupResponseCodes groupResponseCodes) {
        if (groupResponseCodes != null) {
            ResponseCodeSearcher rcs = ds.getResponseCodeSearcher();
            if ((rcs == null) || (rcs.matches(groupResponseCodes))) {
                this.findEntries(searchResultClass, resultList, ds,
                        groupResponseCodes.getResponseCodes());
            }
        }
    }

    /**
     * Visits every group of the commands section; findEntries(GroupCommands) filters each one.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            GroupsCommands groupsCommands) {
        if (groupsCommands != null) {
            this.findGroupCommandsEntries(searchResultClass, resultList, ds,
                    groupsCommands.getGroup());
        }
    }

    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            GroupsResponseCodes groupsResponseCodes) {
        if (groupsResponseCodes != null) {
            this.findGroupResponseCodesEntries(searchResultClass, resultList,
                    ds, groupsResponseCodes.getGroup());
        }
    }

    /**
     * Only the first referenced object is followed, and only when it is a GroupCommands.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            RefGroupCommands refGroupCommands) {
        if ((refGroupCommands != null) && (refGroupCommands.getRef() != null)
                && (!refGroupCommands.getRef().isEmpty())) {
            Object obj = refGroupCommands.getRef().get(0);
            if (GroupCommands.class.isInstance(obj)) {
                this.findEntries(searchResultClass, resultList, ds,
                        (GroupCommands) obj);
            }
        }
    }

    /**
     * Only the first referenced object is followed, and only when it is a GroupResponseCodes.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            RefGroupResponseCodes refGroupResponseCodes) {
        if ((refGroupResponseCodes != null)
                && (refGroupResponseCodes.getRef() != null)
                && (!refGroupResponseCodes.getRef().isEmpty())) {
            Object obj = refGroupResponseCodes.getRef().get(0);
            if (GroupResponseCodes.class.isInstance(obj)) {
                this.findEntries(searchResultClass, resultList, ds,
                        (GroupResponseCodes) obj);
            }
        }
    }

    /**
     * Adds responseCode when it is new to the list and passes the response code searcher. When it
     * lists commands, the command searcher must also accept that list. Example: a code that lists
     * commands, searched with an object implementing only ResponseCodeSearcher, passes the command
     * test because that slot is null.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds, ResponseCode responseCode) {
        if (responseCode != null) {
            ResponseCodeSearcher rcs = ds.getResponseCodeSearcher();
            if ((!resultList.contains(responseCode))
                    && ((rcs == null) || (rcs.matches(responseCode)))) {
                if (responseCode.getCommands() == null) {
                    resultList.add(searchResultClass.cast(responseCode));
                } else {
                    CommandSearcher cs = ds.getCommandSearcher();
                    if ((cs == null) || (cs.matches(responseCode.getCommands()))) {
                        resultList.add(searchResultClass.cast(responseCode));
                    }
                }
            }
        }
    }

    /**
     * Each response code in a plain list is filtered individually, with no group-level test.
     */
    private <T> void findEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            ResponseCodes responseCodes) {
        if (responseCodes != null) {
            this.findResponseCodeEntries(searchResultClass, resultList, ds,
                    responseCodes.getResponseCode());
        }
    }

    /**
     * A null or empty list adds nothing. Groups are visited in list order, which fixes the order
     * of their members in the result.
     */
    private <T> void findGroupCommandsEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            List<GroupCommands> groupCommandsList) {
        if ((groupCommandsList != null) && (!groupCommandsList.isEmpty())) {
            for (GroupCommands groupCommands : groupCommandsList) {
                this.findEntries(searchResultClass, resultList, ds,
                        groupCommands);
            }
        }
    }

    /**
     * A null or empty list adds nothing; groups are visited in list order.
     */
    private <T> void findGroupResponseCodesEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            List<GroupResponseCodes> groupResponseCodesList) {
        if ((groupResponseCodesList != null)
                && (!groupResponseCodesList.isEmpty())) {
            for (GroupResponseCodes groupResponseCodes : groupResponseCodesList) {
                this.findEntries(searchResultClass, resultList, ds,
                        groupResponseCodes);
            }
        }
    }

    /**
     * A null or empty list adds nothing; commands are visited in list order, and duplicates are
     * dropped by the contains test.
     */
    private <T> void findCommandEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds, List<Command> commandList) {
        if ((commandList != null) && (!commandList.isEmpty())) {
            for (Command command : commandList) {
                this.findEntries(searchResultClass, resultList, ds, command);
            }
        }
    }

    /**
     * A null or empty list adds nothing; response codes are visited in list order, and duplicates
     * are dropped by the contains test.
     */
    private <T> void findResponseCodeEntries(Class<T> searchResultClass,
            List<T> resultList, DiscreteSearcher ds,
            List<ResponseCode> responseCodeList) {
        if ((responseCodeList != null) && (!responseCodeList.isEmpty())) {
            for (ResponseCode responseCode : responseCodeList) {
                this.findEntries(searchResultClass, resultList, ds,
                        responseCode);
            }
        }
    }

}
