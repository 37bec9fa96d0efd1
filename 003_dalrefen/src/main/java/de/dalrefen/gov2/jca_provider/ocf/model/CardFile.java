/*
 * Defines what a card file provides, plus four independent vocabularies that describe a file: its
 * structure, its data coding, when it is cached, and its content kind. Each vocabulary is a chain
 * of name strings and int values counting up from 0. A nested enum wraps each pair as a Type under
 * the NATURAL kind and answers every Typed query from that Type. In all four vocabularies value 0
 * is the unknown entry, which the enums map, by its name, to the kind's shared unknown type. The
 * methods at the end expose the file's certificate, key, path and entry data.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.gov2.jca_provider.OCFCertificateBag;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeImpl;

import iso.std.iso_iec._24727.tech.schema.DataSetInfoType;

import java.util.Collection;
import java.util.List;

/**
 * A card file is itself Named, ID, Typed and a CardObject over DataSetInfoType. Its own Typed side
 * is separate from the four nested enums, which are Typed as well.
 */
public interface CardFile extends Named, ID, Typed, CardObject<DataSetInfoType> {

    /*
     * Internal card file type names
     */
    public static final String TYPE_NAME_UNKNOWN = "UNKNOWN";
    /**
     * The name constants are declared in an order that does not always match their values; the
     * value chains further down fix the numbers.
     */
    public static final String TYPE_NAME_TRANSPARENT = "Transparent";
    public static final String TYPE_NAME_RECORD_FIXED = "RecordFixed";
    public static final String TYPE_NAME_RECORD_VARIABLE = "RecordVariable";
    public static final String TYPE_NAME_RECORD_CYCLIC_FIXED = "RecordCyclicFixed";
    public static final String TYPE_NAME_RECORD_CYCLIC_VARIABLE = "RecordCyclicVariable";

    /**
     * Every vocabulary spells its unknown name as the same "UNKNOWN" string, and each enum
     * constructor tests for that string to pick the shared unknown type.
     */
    public static final String TYPE_NAME_CODING_UNKNOWN = "UNKNOWN";
    public static final String TYPE_NAME_CODING_PLAIN = "CODING_PLAIN";
    public static final String TYPE_NAME_CODING_ASN1 = "CODING_ASN1";
    public static final String TYPE_NAME_CODING_ASN1BER = "CODING_ASN1_BER";
    public static final String TYPE_NAME_CODING_ASN1DER = "CODING_ASN1_DER";
    public static final String TYPE_NAME_CODING_CUSTOM = "CODING_CUSTOM";

    public static final String TYPE_NAME_CACHING_UNKNOWN = "UNKNOWN";
    public static final String TYPE_NAME_CACHING_NEVER = "CACHING_NEVER";
    /**
     * ASYNC is declared before SYNC here, but the value chain gives SYNC 2 and ASYNC 3.
     */
    public static final String TYPE_NAME_CACHING_AT_CARD_INIT_ASYNC = "CACHING_AT_CARD_INIT_ASYNC";
    public static final String TYPE_NAME_CACHING_AT_CARD_INIT_SYNC = "CACHING_AT_CARD_INIT_SYNC";
    public static final String TYPE_NAME_CACHING_AT_FIRST_READ = "CACHING_AT_FIRST_READ";

    public static final String TYPE_NAME_CONTENT_UNKNOWN = "UNKNOWN";
    /**
     * TXT is declared before BIN here, yet BIN gets value 1 and TXT gets value 2.
     */
    public static final String TYPE_NAME_CONTENT_TXT = "CONTENT_TXT";
    public static final String TYPE_NAME_CONTENT_BIN = "CONTENT_BIN";

    /**
     * Each value is the previous one plus 1, so RECORD_CYCLIC_VARIABLE is 0+1+1+1+1+1 = 5.
     * Inserting an entry after TRANSPARENT would renumber every later value and push this one to
     * 6.
     */
    public static final int TYPE_VALUE_UNKNOWN = 0;
    public static final int TYPE_VALUE_TRANSPARENT = TYPE_VALUE_UNKNOWN + 1;
    public static final int TYPE_VALUE_RECORD_FIXED = TYPE_VALUE_TRANSPARENT + 1;
    public static final int TYPE_VALUE_RECORD_VARIABLE = TYPE_VALUE_RECORD_FIXED + 1;
    public static final int TYPE_VALUE_RECORD_CYCLIC_FIXED = TYPE_VALUE_RECORD_VARIABLE + 1;
    public static final int TYPE_VALUE_RECORD_CYCLIC_VARIABLE = TYPE_VALUE_RECORD_CYCLIC_FIXED + 1;

    /**
     * Coding values run from 0 to 5 in the same way, so CUSTOM ends up as 5.
     */
    public static final int TYPE_VALUE_CODING_UNKNOWN = 0;
    public static final int TYPE_VALUE_CODING_PLAIN = TYPE_VALUE_CODING_UNKNOWN + 1;
    public static final int TYPE_VALUE_CODING_ASN1 = TYPE_VALUE_CODING_PLAIN + 1;
    public static final int TYPE_VALUE_CODING_ASN1BER = TYPE_VALUE_CODING_ASN1 + 1;
    public static final int TYPE_VALUE_CODING_ASN1DER = TYPE_VALUE_CODING_ASN1BER + 1;
    public static final int TYPE_VALUE_CODING_CUSTOM = TYPE_VALUE_CODING_ASN1DER + 1;

    /**
     * Caching values are NEVER 1, CARD_INIT_SYNC 2, CARD_INIT_ASYNC 3 and FIRST_READ 4.
     */
    public static final int TYPE_VALUE_CACHING_UNKNOWN = 0;
    public static final int TYPE_VALUE_CACHING_NEVER = TYPE_VALUE_CACHING_UNKNOWN + 1;
    public static final int TYPE_VALUE_CACHING_AT_CARD_INIT_SYNC = TYPE_VALUE_CACHING_NEVER + 1;
    public static final int TYPE_VALUE_CACHING_AT_CARD_INIT_ASYNC = TYPE_VALUE_CACHING_AT_CARD_INIT_SYNC + 1;
    public static final int TYPE_VALUE_CACHING_AT_FIRST_READ = TYPE_VALUE_CACHING_AT_CARD_INIT_ASYNC + 1;

    /**
     * Content values are BIN 1 and TXT 2.
     */
    public static final int TYPE_VALUE_CONTENT_UNKNOWN = 0;
    public static final int TYPE_VALUE_CONTENT_BIN = TYPE_VALUE_CONTENT_UNKNOWN + 1;
    public static final int TYPE_VALUE_CONTENT_TXT = TYPE_VALUE_CONTENT_BIN + 1;

    /**
     * Unlike CardApplication's BIT kind, these values are plain counts, not bit flags. The four
     * vocabularies overlap: TRANSPARENT, PLAIN, NEVER and BIN all equal 1, so an int alone does
     * not say which vocabulary it came from.
     */
    public static final TypedType.TypedTypeEnum TYPE_KIND = TypedType.TypedTypeEnum.NATURAL;
    /**
     * Differs from CardApplication.ID_BASE, which is 1000000.
     */
    public static final long ID_BASE = 3000000l;
    /**
     * These are plain strings, separate from CardFileContentTypeEnum and from every TYPES
     * collection; they are not Type objects.
     */
    public static final String CONTENT_TYPE_UNKNOWN = "UNKNOWN";
    public static final String CONTENT_TYPE_CERTIFICATE = "CERTIFICATE";
    public static final String CONTENT_TYPE_CA_CERTIFICATE = "CA_CERTIFICATE";

    /**
     * Built the same way as the other enums: "UNKNOWN" maps to the NATURAL kind's shared unknown
     * type, every other pair becomes a TypeImpl with no type-interface lists, and the Typed lock
     * and disposal methods do nothing.
     */
    public enum CardFileTypeEnum implements Typed {
        UNKNOWN(TYPE_NAME_UNKNOWN, TYPE_VALUE_UNKNOWN),
        TRANSPARENT(TYPE_NAME_TRANSPARENT, TYPE_VALUE_TRANSPARENT),
        RECORD_FIXED(TYPE_NAME_RECORD_FIXED, TYPE_VALUE_RECORD_FIXED),
        RECORD_VARIABLE(TYPE_NAME_RECORD_VARIABLE, TYPE_VALUE_RECORD_VARIABLE),
        RECORD_CYCLIC_FIXED(TYPE_NAME_RECORD_CYCLIC_FIXED, TYPE_VALUE_RECORD_CYCLIC_FIXED),
        RECORD_CYCLIC_VARIABLE(TYPE_NAME_RECORD_CYCLIC_VARIABLE, TYPE_VALUE_RECORD_CYCLIC_VARIABLE);
        private Type type = null;

        /**
         * The unknown case is matched by name, so an entry with value 0 under a different name
         * would get its own TypeImpl instead of the unknown type.
         */
        private CardFileTypeEnum(String name, int value) {
            if (TYPE_NAME_UNKNOWN.equals(name)) {
                type = CardFile.TYPE_KIND.getUnknownType();
            } else {
                type = new TypeImpl(CardFile.TYPE_KIND, name, value, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
            }

        }

        @Override
        public Type getType() {
            return type;
        }

        /**
         * Initialised after all six constants are built. A constructor must not read it, because
         * it is still null then.
         */
        public static final Collection<Type> TYPES = Util.createUnmodifiableTypeCollection(CardFileTypeEnum.values());

        /**
         * Constants hold no lock: lock changes, disposal and the lock and disposed checks all
         * report false, and initType and initName ignore their arguments.
         */
        @Override
        public void initLock(Object initial_lock) {
        }

        @Override
        public boolean changeLock(Object old_lock, Object new_lock) throws IllegalStateException, IllegalArgumentException {
            return false;
        }

        @Override
        public boolean dispose(Object lock) throws IllegalStateException {
            return false;
        }

        @Override
        public boolean isDisposed() {
            return false;
        }

        @Override
        public boolean isLock(Object lock) {
            return false;
        }

        @Override
        public void initType(Type type) {
        }

        @Override
        public void initName(String name) {
        }

        @Override
        public String getName() {
            return type.getName();
        }

        /**
         * No constant keeps a description, so this returns null.
         */
        @Override
        public String getDescription() {
            return null;
        }

        /**
         * Returns the chain value, for example 2 for RECORD_FIXED. For UNKNOWN it is whatever the
         * shared unknown type reports.
         */
        @Override
        public int getTypeValue() {
            return type.getType();
        }

        @Override
        public TypedType.TypedTypeEnum getTypedType() {
            return type.getTypedType();
        }

        @Override
        public List<List<Class<?>>> getTypeInterfaceList() {
            return type.getTypeInterfaceList();
        }
    }

    /**
     * Coding vocabulary with six constants, built exactly like CardFileTypeEnum.
     */
    public enum CardFileCodingTypeEnum implements Typed {
        UNKNOWN(TYPE_NAME_CODING_UNKNOWN, TYPE_VALUE_CODING_UNKNOWN),
        PLAIN(TYPE_NAME_CODING_PLAIN, TYPE_VALUE_CODING_PLAIN),
        ASN1(TYPE_NAME_CODING_ASN1, TYPE_VALUE_CODING_ASN1),
        ASN1BER(TYPE_NAME_CODING_ASN1BER, TYPE_VALUE_CODING_ASN1BER),
        ASN1DER(TYPE_NAME_CODING_ASN1DER, TYPE_VALUE_CODING_ASN1DER),
        CUSTOM(TYPE_NAME_CODING_CUSTOM, TYPE_VALUE_CODING_CUSTOM);
        private Type type = null;

        private CardFileCodingTypeEnum(String name, int value) {
            if (TYPE_NAME_CODING_UNKNOWN.equals(name)) {
                type = CardFile.TYPE_KIND.getUnknownType();
            } else {
                type = new TypeImpl(CardFile.TYPE_KIND, name, value, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
            }

        }

        @Override
        public Type getType() {
            return type;
        }

        /**
         * Filled from values() only after all six coding constants exist.
         */
        public static final Collection<Type> TYPES = Util.createUnmodifiableTypeCollection(CardFileCodingTypeEnum.values());

        @Override
        public void initLock(Object initial_lock) {
        }

        @Override
        public boolean changeLock(Object old_lock, Object new_lock) throws IllegalStateException, IllegalArgumentException {
            return false;
        }

        @Override
        public boolean dispose(Object lock) throws IllegalStateException {
            return false;
        }

        @Override
        public boolean isDisposed() {
            return false;
        }

        @Override
        public boolean isLock(Object lock) {
            return false;
        }

        @Override
        public void initType(Type type) {
        }

        @Override
        public void initName(String name) {
        }

        @Override
        public String getName() {
            return type.getName();
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public int getTypeValue() {
            return type.getType();
        }

        @Override
        public TypedType.TypedTypeEnum getTypedType() {
            return type.getTypedType();
        }

        @Override
        public List<List<Class<?>>> getTypeInterfaceList() {
            return type.getTypeInterfaceList();
        }
    }

    /**
     * Constants are declared in value order, with CARD_INIT_SYNC before CARD_INIT_ASYNC, so
     * values() and TYPES list them as 0, 1, 2, 3, 4.
     */
    public enum CardFileCachingTypeEnum implements Typed {
        UNKNOWN(TYPE_NAME_CACHING_UNKNOWN, TYPE_VALUE_CACHING_UNKNOWN),
        NEVER(TYPE_NAME_CACHING_NEVER, TYPE_VALUE_CACHING_NEVER),
        CARD_INIT_SYNC(TYPE_NAME_CACHING_AT_CARD_INIT_SYNC, TYPE_VALUE_CACHING_AT_CARD_INIT_SYNC),
        CARD_INIT_ASYNC(TYPE_NAME_CACHING_AT_CARD_INIT_ASYNC, TYPE_VALUE_CACHING_AT_CARD_INIT_ASYNC),
        FIRST_READ(TYPE_NAME_CACHING_AT_FIRST_READ, TYPE_VALUE_CACHING_AT_FIRST_READ);

        private Type type = null;

        /**
         * Compares against TYPE_NAME_CACHING_UNKNOWN, which holds the same "UNKNOWN" string as the
         * other vocabularies.
         */
        private CardFileCachingTypeEnum(String name, int value) {
            if (TYPE_NAME_CACHING_UNKNOWN.equals(name)) {
                type = CardFile.TYPE_KIND.getUnknownType();
            } else {
                type = new TypeImpl(CardFile.TYPE_KIND, name, value, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
            }

        }

        @Override
        public Type getType() {
            return type;
        }

        public static final Collection<Type> TYPES = Util.createUnmodifiableTypeCollection(CardFileCachingTypeEnum.values());

        @Override
        public void initLock(Object initial_lock) {
        }

        @Override
        public boolean changeLock(Object old_lock, Object new_lock) throws IllegalStateException, IllegalArgumentException {
            return false;
        }

        @Override
        public boolean dispose(Object lock) throws IllegalStateException {
            return false;
        }

        @Override
        public boolean isDisposed() {
            return false;
        }

        @Override
        public boolean isLock(Object lock) {
            return false;
        }

        @Override
        public void initType(Type type) {
        }

        @Override
        public void initName(String name) {
        }

        @Override
        public String getName() {
            return type.getName();
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public int getTypeValue() {
            return type.getType();
        }

        @Override
        public TypedType.TypedTypeEnum getTypedType() {
            return type.getTypedType();
        }

        @Override
        public List<List<Class<?>>> getTypeInterfaceList() {
            return type.getTypeInterfaceList();
        }
    }

    /**
     * BIN is declared before TXT, matching their values 1 and 2, so values() gives UNKNOWN, BIN,
     * TXT.
     */
    public enum CardFileContentTypeEnum implements Typed {
        UNKNOWN(TYPE_NAME_CONTENT_UNKNOWN, TYPE_VALUE_CONTENT_UNKNOWN),
        BIN(TYPE_NAME_CONTENT_BIN, TYPE_VALUE_CONTENT_BIN),
        TXT(TYPE_NAME_CONTENT_TXT, TYPE_VALUE_CONTENT_TXT);

        private Type type = null;

        private CardFileContentTypeEnum(String name, int value) {
            if (TYPE_NAME_CONTENT_UNKNOWN.equals(name)) {
                type = CardFile.TYPE_KIND.getUnknownType();
            } else {
                type = new TypeImpl(CardFile.TYPE_KIND, name, value, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
            }

        }

        @Override
        public Type getType() {
            return type;
        }

        public static final Collection<Type> TYPES = Util.createUnmodifiableTypeCollection(CardFileContentTypeEnum.values());

        /**
         * Inert like the other enums; a constant's type and name never change after construction.
         */
        @Override
        public void initLock(Object initial_lock) {
        }

        @Override
        public boolean changeLock(Object old_lock, Object new_lock) throws IllegalStateException, IllegalArgumentException {
            return false;
        }

        @Override
        public boolean dispose(Object lock) throws IllegalStateException {
            return false;
        }

        @Override
        public boolean isDisposed() {
            return false;
        }

        @Override
        public boolean isLock(Object lock) {
            return false;
        }

        @Override
        public void initType(Type type) {
        }

        @Override
        public void initName(String name) {
        }

        @Override
        public String getName() {
            return type.getName();
        }

        @Override
        public String getDescription() {
            return null;
        }

        /**
         * Delegates to the wrapped Type, so BIN yields 1 and TXT yields 2.
         */
        @Override
        public int getTypeValue() {
            return type.getType();
        }

        @Override
        public TypedType.TypedTypeEnum getTypedType() {
            return type.getTypedType();
        }

        @Override
        public List<List<Class<?>>> getTypeInterfaceList() {
            return type.getTypeInterfaceList();
        }
    }

    /**
     * isKeyInfo and isCertInfo are separate flags, and nothing in this interface says they exclude
     * each other.
     */
    public boolean isKeyInfo();

    public boolean isCertInfo();

    public OCFCertificateBag getCertificateBag();

    public OCFCertificateInfo getInfo();

    public CardKey getKey();

    /**
     * Declared as a String, not as a CardFileContentTypeEnum value.
     */
    public String getContentType();

    public FileReference getAbsolutePath();

    public FileEntry getEntry();
}
