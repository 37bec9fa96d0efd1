package de.dalrefen.basecard.terminal.pcsc.handler.structures;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.CommandAPDUField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.ConfirmPINField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.EntryValidationConditionField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.FirstTimeoutField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.FormatStringField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.InsertionOffsetNewField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.InsertionOffsetOldField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.ModifyMessagesField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.OffsetField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.PINBlockStringField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.PINLengthFormatField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.PINMaxExtraDigitField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.SecondTimeoutField;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.fields.TeoPrologueField;

import java.util.Arrays;
import java.util.List;

/**
 * A PC/SC structure for the modification of a PIN with a pin pad.
 * Compared to a {@code PinVerifyStructure} it contains some additional fields.
 */
public class PinModifyStructure
        extends AbstractPinStructure
{

    /**
     * This is the default name of a {@code PinModifyStructure}.
     */
    public static final String DEFAULT_NAME = "PinModifyStructure";

    /**
     * This is the default description of a {@code PinModifyStructure}.
     */
    public static final String DEFAULT_DESCRIPTION = "PC/SC Structure for modification of PIN"
                + " with pin pad";

    /**
     * These are the child structure definitions of a {@code PinModifyStructure} in their
     * required ordering.
     * It differs from the structure of a {@code PinVerifyStructure} by the inclusion
     * of a {@code InsertionOffsetOldField}, a {@code InsertionOffsetNewField} and a
     * {@code ConfirmPINField}.
     */
    protected final static List<PcscStructureDefinition> CHILD_STRUCTURE_DEFINITION_LIST =
            Arrays.asList(
                    FirstTimeoutField.DEFAULT_STRUCTURE,
                    SecondTimeoutField.DEFAULT_STRUCTURE,
                    FormatStringField.DEFAULT_STRUCTURE,
                    PINBlockStringField.DEFAULT_STRUCTURE,
                    PINLengthFormatField.DEFAULT_STRUCTURE,
                    InsertionOffsetOldField.DEFAULT_STRUCTURE,
                    InsertionOffsetNewField.DEFAULT_STRUCTURE,
                    new PcscStructureDefinition(PINMaxExtraDigitField.class, 8),
                    new PcscStructureDefinition(ConfirmPINField.class, 9),
                    new PcscStructureDefinition(EntryValidationConditionField.class, 10),
                    ModifyMessagesField.DEFAULT_STRUCTURE,
                    new PcscStructureDefinition(TeoPrologueField.class, 12),
                    new PcscStructureDefinition(CommandAPDUField.class, 13)
            );

//-----------------------------------------------------------------------------------
//------------ methods ----------------------------------------------------------------
//-----------------------------------------------------------------------------------

    /**
     * Creates a new PC/SC structure with the default name and description, containing
     * the fields of {@code CHILD_STRUCTURE_DEFINITION_LIST}.
     */
    public PinModifyStructure()
    {
        // The definition list is built when this class is loaded. Each PcscStructureDefinition in
        // it makes a trial instance, so a field class without a public (PcscStructure, int)
        // constructor makes loading this class fail with an initializer error. The explicit
        // positions equal list index plus one: PINMaxExtraDigitField at index 7 gets 8, and
        // CommandAPDUField at index 12 gets 13.
        super(
                DEFAULT_NAME,
                DEFAULT_DESCRIPTION,
                CHILD_STRUCTURE_DEFINITION_LIST
        );
    } //constructor PinModifyStructure

//--------------------------------------------------------------------------------------
//------------- get methods ------------------------------------------------------------
//--------------------------------------------------------------------------------------

    /**
     * Returns the {@code OffsetField} in case of PIN modification, if included.
     *
     * @return The {@code OffsetField} in case of PIN modification, if included, or null.
     */
    public final OffsetField getInsertionOffsetOld()
    {
        // The lookup uses the literal child name together with the expected class. The declared
        // return type is the OffsetField supertype, and the result is null if no matching child
        // exists.
        return super.getChildByName("InsertionOffsetOld", InsertionOffsetOldField.class);
    } //method getInsertionOffsetOld

    /**
     * Returns the {@code OffsetField} for new PIN in case of PIN modification, if included.
     *
     * @return The {@code OffsetField} for new PIN in case of PIN modification, if included, or null.
     */
    public final OffsetField getInsertionOffsetNew()
    {
        // Same lookup as for the old offset, using the name for the new PIN's offset.
        return super.getChildByName("InsertionOffsetNew", InsertionOffsetNewField.class);
    } //method getInsertionOffsetNew

    /**
     * Returns the {@code ConfirmPINField}, if included.
     *
     * @return The {@code ConfirmPINField}, if included, else {@code null}.
     */
    public final ConfirmPINField getConfirmPIN()
    {
        // Returns null when no child with this name and class is present.
        return super.getChildByName("ConfirmPIN", ConfirmPINField.class);
    } //method getConfirmPIN

//----------------------------------------------------------------------------------------
//----------- provisional abstract methods ---------------------------------------------------
//----------------------------------------------------------------------------------------

    @Override
    public boolean intValid()
    {
        // This structure adds no validity rule of its own and always reports valid.
        return true;
    } //method intValid
    @Override
    public List<String> intGetSkippedStructureNameList()
    {
        // Returns the shared empty list, because no child names are ever reported as skipped.
        return EMPTY_STRING_LIST;
    }


}// class PinModifyStructure
