package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import java.util.List;

/**
 * Card, which supports functions. These functions are not only get- and
 * setter-methods of the the card files, but also other functions like the
 * restricted identification of the German EPA. Not only one specific model
 * supports such functions, so it is an interface for such cards. This interface
 * should not be used for functions defined for other cards like key store data
 * sets (KeyStoreCard) or general cards. This interface should be used for
 * specific functions with own semantik, for each function a key name is
 * defined.
 *
 */
public interface FunctionCard {

    /**
     * Possible function.
     */
    enum Function implements FunctionConstants {

        /**
         * No function identifier.
         */
        NONE("NONE", FUNCTION_NONE, null, null, null),
        /**
         * Function: Restricted Identification of a German EPA.
         */
        EPA_RESTRICTED_IDENTIFICATION("RestrictedIdentification", FUNCTION_EPA_RESTRICTED_IDENTIFICATION, null, SimpleFunctionResult.class, null),
        /**
         * Function: Age verification of a German EPA.
         */
        EPA_VERIFICATION_AGE("AgeVerification", FUNCTION_EPA_VERIFICATION_AGE, null, SimpleFunctionResult.class,null),
        /**
         * Function: Community verification of a German EPA.
         */
        EPA_VERIFICATION_COMMUNITY("CommunityVerification", FUNCTION_EPA_VERIFICATION_COMMUNITY, null, SimpleFunctionResult.class, null),
        /**
         * Function: Document valididy verification of a German EPA.
         */
        EPA_VERIFICATION_DOCUMENT_VALIDITY("DocumentValidityVerification", FUNCTION_EPA_VERIFICATION_DOCUMENT_VALIDITY, null, SimpleFunctionResult.class, null);

        /**
         * These defaults are always overwritten by the constructor. No setters exist, so each
         * constant keeps the values it was declared with.
         */
        private String name = null;
        private int function = FUNCTION_NONE;
        private Class<? extends FunctionParameter> parameterClass = null;
        private Class<? extends FunctionResult> resultClass = null;

        /**
         * Creates a new function definition.
         * @param name The name of the function.
         * @param function The used function code (it should be only defined once).
         * @param parameterClass Class for the defined function parameter.
         * @param resultClass Class for the defined result class.
         * @param cardChecker Checker, if this function is supported by the given card.
         */
        private Function(String name, int function, Class<? extends FunctionParameter> parameterClass, Class<? extends FunctionResult> resultClass, CardChecker cardChecker) {
            // The checker argument is not stored, so only these four values are kept per constant.
            this.name = name;
            this.function = function;
            this.parameterClass = parameterClass;
            this.resultClass = resultClass;
        }

        /**
         * Returns the defined name for this function.
         * @return The name for the defined function.
         */
        public String getName() {
            // This is the descriptive name, such as "RestrictedIdentification". It differs from
            // the enum's own name(), which would give "EPA_RESTRICTED_IDENTIFICATION"; only NONE
            // has the same text in both.
            return name;
        }

        /**
         * Returns the defined function ID for this function.
         * @return The defined function ID (it should be unique).
         */
        public int getFunction() {
            // Codes come from FunctionConstants. NONE uses -1 so it cannot clash with the
            // zero-based codes 0 to 3. Nothing in the enum checks that codes are unique.
            return function;
        }

        /**
         * Class of the parameter for the defined function.
         * @return Class of the parameter or null, if the function does not use a parameter.
         */
        public Class<? extends FunctionParameter> getParameterClass() {
            // Every declared constant passes null here, so callers must accept a null class and a
            // null parameter in executeFunction.
            return parameterClass;
        }

        /**
         * Class of the result for the defined function.
         * @return Class for the result.
         */
        public Class<? extends FunctionResult> getResultClass() {
            // This is null for NONE and SimpleFunctionResult for every other constant.
            return resultClass;
        }
    }

    /**
     * List of function codes.
     */
    interface FunctionConstants {

        /**
         * Constant used to indicate no function.
         */
        static final int FUNCTION_NONE = -1;
        /**
         * Function: Restricted Identification of a German EPA.
         */
        static final int FUNCTION_EPA_RESTRICTED_IDENTIFICATION = 0;
        /**
         * Function: Age verification of a German EPA.
         */
        static final int FUNCTION_EPA_VERIFICATION_AGE = 1;
        /**
         * Function: Community verification of a German EPA.
         */
        static final int FUNCTION_EPA_VERIFICATION_COMMUNITY = 2;
        /**
         * Function: Document valididy verification of a German EPA.
         */
        static final int FUNCTION_EPA_VERIFICATION_DOCUMENT_VALIDITY = 3;
    }

    /**
     * Supported parameter in functions.
     */
    interface FunctionParameter extends Parameter {
    }

    /**
     * Result of a function call.
     *
     */
    interface FunctionResult extends Result<Boolean> {

        /**
         * Returns, if the function was successfull executed.
         *
         * @return true, if the function was successful executed, else false
         */
        boolean isFunctionSuccessfulExecuted();
    }

    /**
     * Simple function result implementation.
     */
    public static class SimpleFunctionResult extends AbstractResult<Boolean> implements FunctionResult {

        /**
         * Created simple function result, which contains a success value (false, as the execution failed).
         * @param exception Exception, which occurs during the execution of the function.
         */
        public SimpleFunctionResult(Throwable exception) {
            // A failed call always reports false, so isFunctionSuccessfulExecuted stays false
            // whenever an exception is held.
            super(Boolean.FALSE, exception);
        }

        /**
         * Creates a simple function result.
         * @param successful True, if successful executed, else false.
         */
        public SimpleFunctionResult(boolean successful) {
            // The stored value is always a non-null Boolean, with a null exception.
            super(successful ? Boolean.TRUE : Boolean.FALSE, null);
        }

        @Override
        public boolean isFunctionSuccessfulExecuted() {
            // This auto-unboxes the stored Boolean. Both constructors pass a non-null value, so
            // this only works as long as getData returns what was given to super; a null would
            // throw NullPointerException.
            return super.getData();
        }
    }
    /**
     * Function call of the card.
     *
     * @param function function identifier (one of the values of Function).
     * @param functionParameter parameter of the function (is dependent from the
     * defined function).
     * @return result of the function call.
     */
    <T extends FunctionParameter, S extends FunctionResult> S executeFunction(Function function, T functionParameter);

    /**
     * Returns the list of supported functions by this card interface.
     *
     * @return List of supported functions by this card instance. This list
     * should contain only a small amount of values.
     */
    List<Function> getSupportedFunctions();

    /**
     * Checker which checks, if a card is a supported card for the function.
     *
     */
    interface CardChecker {

        /**
         * Checks if a card is supported for this function.
         *
         * @param card card instance to check (all metadata are loaded in this
         * card instance).
         * @throws IllegalStateException, if card does not support the function.
         */
        void checkCard(Card card) throws IllegalStateException;
    }
}
