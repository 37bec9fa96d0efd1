package de.dalrefen.basecard.terminal.pcsc.handler.structures;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.CommandAPDUField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.EntryValidationConditionField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.FirstTimeoutField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.FormatStringField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.PINBlockStringField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.PINLengthFormatField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.PINMaxExtraDigitField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.SecondTimeoutField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.TeoPrologueField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.VerifyMessagesField;

import java.util.Arrays;
import java.util.List;

/**
 * A PC/SC structure for the verification of a PIN with a pin pad.
 */
public class PinVerifyStructure
        extends AbstractPinStructure
    implements PcscStructure
{

    /**
     * This is the default name of a {@code PinVerifyStructure}.
     */
    public static final String DEFAULT_NAME = "PinVerifyStructure";

    /**
     * This is the default description of a {@code PinVerifyStructure}.
     */
    public static final String DEFAULT_DESCRIPTION =
            "PC/SC Structure for verification of PIN with pin pad";

    /**
     * These are the child structure definitions of a {@code PinVerifyStructure} in their
     * required ordering.
     */
    protected final static List<PcscStructureDefinition> CHILD_STRUCTURE_DEFINITION_LIST =
            Arrays.asList(
                    FirstTimeoutField.DEFAULT_STRUCTURE,
                    SecondTimeoutField.DEFAULT_STRUCTURE,
                    FormatStringField.DEFAULT_STRUCTURE,
                    PINBlockStringField.DEFAULT_STRUCTURE,
                    PINLengthFormatField.DEFAULT_STRUCTURE,
                    PINMaxExtraDigitField.DEFAULT_STRUCTURE,
                    EntryValidationConditionField.DEFAULT_STRUCTURE,
                    VerifyMessagesField.DEFAULT_STRUCTURE,
                    TeoPrologueField.DEFAULT_STRUCTURE,
                    CommandAPDUField.DEFAULT_STRUCTURE
            );

//-----------------------------------------------------------------------------------
//------------ methods ----------------------------------------------------------------
//-----------------------------------------------------------------------------------

    /**
     * Creates a new PC/SC structure with the default name and description, containing
     * the fields of {@code CHILD_STRUCTURE_DEFINITION_LIST}.
     */
    public PinVerifyStructure()
    {
        // All ten children use their fields' DEFAULT_STRUCTURE definitions. These are created
        // while the field classes load, so a field class that fails its trial instantiation makes
        // loading this class fail.
        super(
                DEFAULT_NAME,
                DEFAULT_DESCRIPTION,
                CHILD_STRUCTURE_DEFINITION_LIST
        );
    }

//----------------------------------------------------------------------------------------
//----------- provisional abstract methods ---------------------------------------------------
//----------------------------------------------------------------------------------------

    @Override
    public boolean intValid()
    {
        // This structure adds no validity rule of its own and always reports valid.
        return true;
    }
    @Override
    public List<String> intGetSkippedStructureNameList()
    {
        // Returns the shared empty list, because no child names are ever reported as skipped.
        return EMPTY_STRING_LIST;
    }

} // class
