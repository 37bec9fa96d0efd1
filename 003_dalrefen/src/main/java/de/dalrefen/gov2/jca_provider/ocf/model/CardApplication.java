/*
 * Defines what a card application provides, plus two fixed vocabularies of typed constants for it:
 * application kinds and usage areas. Each vocabulary pairs a name string with an int value. A
 * nested enum turns each pair into a Type once, when the enum is initialised, and answers every
 * Typed query by delegating to that Type. Both vocabularies use power-of-two values under the BIT
 * kind, so each non-zero value is a single bit. Each enum's TYPES collection is built from all its
 * constants.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeImpl;

import iso.std.iso_iec._24727.tech.schema.CardApplicationType;

import java.security.KeyStore;
import java.util.Collection;
import java.util.List;

/**
 * Card application. The TYPE_NAME and TYPE_VALUE constants are aligned with
 * CardApplicationTypeEnum and CardApplicationUsageTypeEnum.
 */
public interface CardApplication extends CardObject<CardApplicationType>, CardObjectManager {

    /*
     * Internal card application type names
     */
    public static final String TYPE_NAME_UNKNOWN = "UNKNOWN";
    /**
     * Value 0 is the only value with no bit set. The enum constructors do not use it to spot
     * UNKNOWN; they compare the name instead.
     */
    public static final int TYPE_VALUE_UNKNOWN = 0;
    public static final String TYPE_NAME_SIGNATURE = "SignatureApplication";
    /**
     * Each later value doubles the previous one, so every kind has its own bit. SIGNATURE (1) ORed
     * with AUTHENTICATION (8) gives 9; then 9 & 8 is non-zero while 9 & 2 is zero.
     */
    public static final int TYPE_VALUE_SIGNATURE = 1;
    public static final String TYPE_NAME_DECRYPTION = "DecryptionApplication";
    public static final int TYPE_VALUE_DECRYPTION = 2;
    public static final String TYPE_NAME_ENCRYPTION = "EncryptionApplication";
    public static final int TYPE_VALUE_ENCRYPTION = 4;
    public static final String TYPE_NAME_AUTHENTICATION = "AuthenticationApplication";
    public static final int TYPE_VALUE_AUTHENTICATION = 8;
    public static final String TYPE_NAME_ESIGN = "ESIGN";
    public static final int TYPE_VALUE_ESIGN = 16;
    public static final String TYPE_NAME_QUALIFIED_SIGNATURE = "QualifiedSignatureApplication";
    public static final int TYPE_VALUE_QUALIFIED_SIGNATURE = 32;
    public static final String TYPE_NAME_DSIG = "DSIG";
    public static final int TYPE_VALUE_DSIG = 64;
    public static final String TYPE_NAME_PKCS15 = "PKCS15";
    public static final int TYPE_VALUE_PKCS15 = 128;
    public static final String TYPE_NAME_CIA = "CIA";
    public static final int TYPE_VALUE_CIA = 256;
    public static final String TYPE_NAME_HCA = "HCA";
    public static final int TYPE_VALUE_HCA = 512;
    public static final String TYPE_NAME_HPA = "HPA";
    public static final int TYPE_VALUE_HPA = 1024;
    public static final String TYPE_NAME_KVK = "KVK";
    public static final int TYPE_VALUE_KVK = 2048;
    public static final String TYPE_NAME_MF = "MF"; // File Application aka Master File
    /**
     * 4096 is bit 12, the highest in use. A new kind would take 8192 and needs its own constant in
     * CardApplicationTypeEnum.
     */
    public static final int TYPE_VALUE_MF = 4096;


    /**
     * Usage names reuse the same "UNKNOWN" string. Their values form a separate bit set that
     * restarts at 1, so usage value 1 and application value 1 mean different things.
     */
    public static final String TYPE_NAME_USAGE_UNKNOWN = "UNKNOWN";
    public static final int TYPE_VALUE_USAGE_UNKNOWN = 0;
    public static final String TYPE_NAME_USAGE_EGOVERNMENT = "EGOVERNMENT";
    public static final int TYPE_VALUE_USAGE_EGOVERNMENT = 1;
    public static final String TYPE_NAME_USAGE_EHEALTH = "EHEALTH";
    public static final int TYPE_VALUE_USAGE_EHEALTH = 2;
    public static final String TYPE_NAME_USAGE_EPAYMENT = "EPAYMENT";
    public static final int TYPE_VALUE_USAGE_EPAYMENT = 4;

    /**
     * Both nested enums use this kind, both for every TypeImpl they build and for the unknown type
     * they fetch.
     */
    public static final TypedType.TypedTypeEnum TYPE_KIND = TypedType.TypedTypeEnum.BIT;
    /**
     * Differs from CardFile.ID_BASE, which is 3000000.
     */
    public static final long ID_BASE = 1000000l;

    /**
     * Each constant wraps one name/value pair as a Type. The Typed lock and disposal methods below
     * do nothing, because a constant has no such state.
     */
    public enum CardApplicationTypeEnum implements Typed {
        UNKNOWN(TYPE_NAME_UNKNOWN, TYPE_VALUE_UNKNOWN),
        SIGNATURE(TYPE_NAME_SIGNATURE, TYPE_VALUE_SIGNATURE),
        DECRYPTION(TYPE_NAME_DECRYPTION, TYPE_VALUE_DECRYPTION),
        ENCRYPTION(TYPE_NAME_ENCRYPTION, TYPE_VALUE_ENCRYPTION),
        AUTHENTICATION(TYPE_NAME_AUTHENTICATION, TYPE_VALUE_AUTHENTICATION),
        ESIGN(TYPE_NAME_ESIGN, TYPE_VALUE_ESIGN),
        QUALIFIED_SIGNATURE(TYPE_NAME_QUALIFIED_SIGNATURE, TYPE_VALUE_QUALIFIED_SIGNATURE),
        DSIG(TYPE_NAME_DSIG, TYPE_VALUE_DSIG),
        PKCS15(TYPE_NAME_PKCS15, TYPE_VALUE_PKCS15),
        CIA(TYPE_NAME_CIA, TYPE_VALUE_CIA),
        HCA(TYPE_NAME_HCA, TYPE_VALUE_HCA),
        HPA(TYPE_NAME_HPA, TYPE_VALUE_HPA),
        KVK(TYPE_NAME_KVK, TYPE_VALUE_KVK),
        MF(TYPE_NAME_MF, TYPE_VALUE_MF);
        /**
         * Set only in the constructor; initType ignores its argument, so this is never reassigned.
         */
        private Type type = null;

        /**
         * UNKNOWN is recognised by name, not by value. The name "UNKNOWN" gets the BIT kind's
         * shared unknown type, and every other pair gets its own TypeImpl with no type-interface
         * lists. For UNKNOWN, the getters below therefore report the shared type's data, not
         * necessarily the passed name and value.
         */
        private CardApplicationTypeEnum(String name, int value) {
            if (TYPE_NAME_UNKNOWN.equals(name)) {
                type = CardApplication.TYPE_KIND.getUnknownType();
            } else {
                type = new TypeImpl(CardApplication.TYPE_KIND, name, value, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
            }

        }

        @Override
        public Type getType() {
            return type;
        }

        /**
         * Enum constants are created before static fields, so this runs once all fourteen
         * constants exist and values() returns them fully built. A constructor must not read
         * TYPES, because it is still null at that point.
         */
        public static final Collection<Type> TYPES = Util.createUnmodifiableTypeCollection(CardApplicationTypeEnum.values());

        /**
         * Lock changes, disposal and the lock and disposed checks all leave the constant unchanged
         * and report false.
         */
        @Override
        public void initLock(Object initial_lock) {
        }

        @Override
        public boolean changeLock(Object old_lock, Object new_lock) throws IllegalStateException, IllegalArgumentException {
            return false;
        }

        @Override
        public boolean dispose(Object lock) throws IllegalArgumentException, IllegalStateException {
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

        /**
         * Type and name are fixed at construction, so these setters ignore their arguments.
         */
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
         * No constant keeps a description, so callers get null here.
         */
        @Override
        public String getDescription() {
            return null;
        }

        /**
         * Delegates to the wrapped Type; for SIGNATURE this is the 1 passed to TypeImpl.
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
     * Same pattern as CardApplicationTypeEnum, applied to the four usage constants, with UNKNOWN
     * again chosen by name.
     */
    public enum CardApplicationUsageTypeEnum implements Typed {
        UNKNOWN(TYPE_NAME_USAGE_UNKNOWN, TYPE_VALUE_USAGE_UNKNOWN),
        EGOVERNMENT(TYPE_NAME_USAGE_EGOVERNMENT, TYPE_VALUE_USAGE_EGOVERNMENT),
        EHEALTH(TYPE_NAME_USAGE_EHEALTH, TYPE_VALUE_USAGE_EHEALTH),
        EPAYMENT(TYPE_NAME_USAGE_EPAYMENT, TYPE_VALUE_USAGE_EPAYMENT);

        private Type type = null;

        private CardApplicationUsageTypeEnum(String name, int value) {
            if (TYPE_NAME_USAGE_UNKNOWN.equals(name)) {
                type = CardApplication.TYPE_KIND.getUnknownType();
            } else {
                type = new TypeImpl(CardApplication.TYPE_KIND, name, value, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
            }
        }

        @Override
        public Type getType() {
            return type;
        }

        /**
         * Built from values() after all four constants exist, as in the application-kind enum.
         */
        public static final Collection<Type> TYPES = Util.createUnmodifiableTypeCollection(CardApplicationUsageTypeEnum.values());

        /**
         * Inert in the same way as the application-kind enum: no lock, no disposal, a fixed type
         * and name, and a null description.
         */
        @Override
        public void initLock(Object initial_lock) {
        }

        @Override
        public boolean changeLock(Object old_lock, Object new_lock) throws IllegalStateException, IllegalArgumentException {
            return false;
        }

        @Override
        public boolean dispose(Object lock) throws IllegalArgumentException, IllegalStateException {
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

    public GovCS getCardService();

    public OCFCertificateInfo[] getAllCertificates();

    public OCFCertificateInfo[] getCertificates();

    public boolean isRootApplication();

    public KeyStore getKeyStore();

    public List<String> getKeyNameList();

    public FileEntry getFileEntry();
}
