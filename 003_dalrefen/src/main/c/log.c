/*
 * The native library jsb, logging part: de.dalrefen.jni.Log. The logger is given itself, or as
 * the value of a field (by holder class and field name, or as a Field) of a holder object or of
 * the holder class; the log method by name on the logger type (a Class or a class name, else the
 * logger's own class) or as a Method. The method is called with the message and, where it takes
 * a second argument, the exception (debug(Object, Throwable) of commons logging and log4j); a
 * method taking the message alone (java.util.logging) gets the message alone.
 */
#include <stdlib.h>
#include <string.h>

#include "jsb.h"

#define MODIFIER_STATIC 0x0008

/* A class by its Java name (a.b.C), through the class loader of Log; NULL with an exception pending. */
static jclass classNamed(JNIEnv *env, jstring jname)
{
	const char *name;
	char *internal, *p;
	jclass c = NULL;
	if (jname == NULL) {
		jsb_throw(env, "java/lang/IllegalArgumentException", "class name expected");
		return NULL;
	}
	if ((name = (*env)->GetStringUTFChars(env, jname, NULL)) == NULL) {
		return NULL;
	}
	if ((internal = strdup(name)) != NULL) {
		for (p = internal; *p != '\0'; p++) {
			if (*p == '.') {
				*p = '/';
			}
		}
		c = (*env)->FindClass(env, internal);
		free(internal);
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return c;
}

/* Calls a no-argument method of a reflection object (Field, Method) by name and signature. */
static jobject reflected(JNIEnv *env, jobject member, const char *name, const char *signature)
{
	return (*env)->CallObjectMethod(env, member,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, member), name, signature));
}

static jint modifiers(JNIEnv *env, jobject member)
{
	return (*env)->CallIntMethod(env, member,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, member), "getModifiers", "()I"));
}

/* The value of a field given as a java.lang.reflect.Field, static or of holder. */
static jobject fieldValue(JNIEnv *env, jobject holder, jobject field)
{
	jclass declaring;
	jfieldID id;
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	if (field == NULL) {
		jsb_throw(env, "java/lang/IllegalArgumentException", "logger field expected");
		return NULL;
	}
	declaring = reflected(env, field, "getDeclaringClass", "()Ljava/lang/Class;");
	id = (*env)->FromReflectedField(env, field);
	if (modifiers(env, field) & MODIFIER_STATIC) {
		return (*env)->GetStaticObjectField(env, declaring, id);
	}
	if (holder == NULL || !(*env)->IsInstanceOf(env, holder, declaring)) {
		jsb_throw(env, "java/lang/IllegalArgumentException", "holder object of the field's class expected");
		return NULL;
	}
	return (*env)->GetObjectField(env, holder, id);
}

/* The value of the field of that name, declared by holderClass (else the holder's class) or a superclass. */
static jobject namedFieldValue(JNIEnv *env, jobject holder, jclass holderClass, jstring fieldName)
{
	jclass c = holderClass != NULL ? holderClass : holder != NULL ? (*env)->GetObjectClass(env, holder) : NULL;
	jmethodID getDeclaredField;
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	if (c == NULL || fieldName == NULL) {
		jsb_throw(env, "java/lang/IllegalArgumentException", "holder class and field name expected");
		return NULL;
	}
	getDeclaredField = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c), "getDeclaredField",
		"(Ljava/lang/String;)Ljava/lang/reflect/Field;");
	for (;;) {
		jobject field = (*env)->CallObjectMethod(env, c, getDeclaredField, fieldName);
		jthrowable notFound = (*env)->ExceptionOccurred(env);
		if (notFound == NULL) {
			return fieldValue(env, holder, field);
		}
		(*env)->ExceptionClear(env);
		if ((c = (*env)->GetSuperclass(env, c)) == NULL) {
			(*env)->Throw(env, notFound);
			return NULL;
		}
	}
}

/* The first method of that name and one of the signatures, or NULL (no exception pending). */
static jmethodID findMethod(JNIEnv *env, jclass c, const char *name, const char *const *signatures)
{
	jmethodID id = NULL;
	for (; id == NULL && *signatures != NULL; signatures++) {
		id = (*env)->GetMethodID(env, c, name, *signatures);
		(*env)->ExceptionClear(env);
	}
	return id;
}

/* Calls a log method given as a Method of the logger, taking the message (and the exception). */
static void logWithMethod(JNIEnv *env, jobject logger, jobject method, jstring message, jthrowable exception)
{
	jobjectArray types = reflected(env, method, "getParameterTypes", "()[Ljava/lang/Class;");
	jsize n = types == NULL ? 0 : (*env)->GetArrayLength(env, types);
	jclass declaring = reflected(env, method, "getDeclaringClass", "()Ljava/lang/Class;");
	jclass first = n > 0 ? (*env)->GetObjectArrayElement(env, types, 0) : NULL;
	jclass second = n > 1 ? (*env)->GetObjectArrayElement(env, types, 1) : NULL;
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	if ((modifiers(env, method) & MODIFIER_STATIC) || !(*env)->IsInstanceOf(env, logger, declaring) || n < 1 || n > 2
			|| !(*env)->IsAssignableFrom(env, (*env)->FindClass(env, "java/lang/String"), first)
			|| (n == 2 && exception != NULL && !(*env)->IsInstanceOf(env, exception, second))) {
		jsb_throw(env, "java/lang/IllegalArgumentException", "log method of the logger taking the message (and the exception) expected");
		return;
	}
	if (n == 2) {
		(*env)->CallVoidMethod(env, logger, (*env)->FromReflectedMethod(env, method), message, exception);
	} else {
		(*env)->CallVoidMethod(env, logger, (*env)->FromReflectedMethod(env, method), message);
	}
}

/* Calls the log method, given as a Method or by name on loggerClass, with message and exception. */
static void logWith(JNIEnv *env, jobject logger, jclass loggerClass, jstring methodName, jobject method,
	jstring message, jthrowable exception)
{
	static const char *const withException[] = { "(Ljava/lang/Object;Ljava/lang/Throwable;)V",
		"(Ljava/lang/String;Ljava/lang/Throwable;)V", NULL };
	static const char *const messageOnly[] = { "(Ljava/lang/Object;)V", "(Ljava/lang/String;)V", NULL };
	const char *name;
	jmethodID id;
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	if (logger == NULL) {
		jsb_throw(env, "java/lang/IllegalArgumentException", "no logger");
		return;
	}
	if (method != NULL) {
		logWithMethod(env, logger, method, message, exception);
		return;
	}
	if (loggerClass == NULL) {
		loggerClass = (*env)->GetObjectClass(env, logger);
	} else if (!(*env)->IsInstanceOf(env, logger, loggerClass)) {
		jsb_throw(env, "java/lang/IllegalArgumentException", "logger not of the given logger class");
		return;
	}
	if (methodName == NULL || (name = (*env)->GetStringUTFChars(env, methodName, NULL)) == NULL) {
		jsb_throw(env, "java/lang/IllegalArgumentException", "log method expected");
		return;
	}
	if (exception != NULL && (id = findMethod(env, loggerClass, name, withException)) != NULL) {
		(*env)->CallVoidMethod(env, logger, id, message, exception);
	} else if ((id = findMethod(env, loggerClass, name, messageOnly)) != NULL) {
		(*env)->CallVoidMethod(env, logger, id, message);
	} else {
		jsb_throw(env, "java/lang/NoSuchMethodError", name);
	}
	(*env)->ReleaseStringUTFChars(env, methodName, name);
}

/* the logger type by name, NULL (with an exception pending) if it cannot be loaded */
#define TYPE(name) ((*env)->ExceptionCheck(env) ? NULL : classNamed(env, name))

#define LOG_FUNCTION(suffix) JNIEXPORT void JNICALL Java_de_dalrefen_jni_Log_##suffix

/* logger type as a Class */
LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject logger, jclass type, jstring m, jstring msg, jthrowable ex)
{ logWith(env, logger, type, m, NULL, msg, ex); }

LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_Class_2Ljava_lang_reflect_Method_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject holder, jclass holderClass, jstring field, jclass type, jobject m, jstring msg, jthrowable ex)
{ logWith(env, namedFieldValue(env, holder, holderClass, field), type, NULL, m, msg, ex); }

LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject holder, jclass holderClass, jstring field, jclass type, jstring m, jstring msg, jthrowable ex)
{ logWith(env, namedFieldValue(env, holder, holderClass, field), type, m, NULL, msg, ex); }

LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_reflect_Field_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject holder, jobject field, jclass type, jstring m, jstring msg, jthrowable ex)
{ logWith(env, fieldValue(env, holder, field), type, m, NULL, msg, ex); }

LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject holder, jstring holderClass, jstring field, jclass type, jstring m, jstring msg, jthrowable ex)
{ logWith(env, namedFieldValue(env, holder, holderClass != NULL ? classNamed(env, holderClass) : NULL, field), type, m, NULL, msg, ex); }

LOG_FUNCTION(nativeStaticLog__Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jclass holderClass, jstring field, jclass type, jstring m, jstring msg, jthrowable ex)
{ logWith(env, namedFieldValue(env, NULL, holderClass, field), type, m, NULL, msg, ex); }

LOG_FUNCTION(nativeStaticLog__Ljava_lang_reflect_Field_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject field, jclass type, jstring m, jstring msg, jthrowable ex)
{ logWith(env, fieldValue(env, NULL, field), type, m, NULL, msg, ex); }

LOG_FUNCTION(nativeStaticLog__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jstring holderClass, jstring field, jclass type, jstring m, jstring msg, jthrowable ex)
{ logWith(env, namedFieldValue(env, NULL, classNamed(env, holderClass), field), type, m, NULL, msg, ex); }

/* logger type by name */
LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject logger, jstring type, jstring m, jstring msg, jthrowable ex)
{ logWith(env, logger, TYPE(type), m, NULL, msg, ex); }

LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject holder, jclass holderClass, jstring field, jstring type, jstring m, jstring msg, jthrowable ex)
{ jobject logger = namedFieldValue(env, holder, holderClass, field); logWith(env, logger, TYPE(type), m, NULL, msg, ex); }

LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_reflect_Field_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject holder, jobject field, jstring type, jstring m, jstring msg, jthrowable ex)
{ jobject logger = fieldValue(env, holder, field); logWith(env, logger, TYPE(type), m, NULL, msg, ex); }

LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject holder, jstring holderClass, jstring field, jstring type, jstring m, jstring msg, jthrowable ex)
{
	jobject logger = namedFieldValue(env, holder, holderClass != NULL ? classNamed(env, holderClass) : NULL, field);
	logWith(env, logger, TYPE(type), m, NULL, msg, ex);
}

LOG_FUNCTION(nativeStaticLog__Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jclass holderClass, jstring field, jstring type, jstring m, jstring msg, jthrowable ex)
{ jobject logger = namedFieldValue(env, NULL, holderClass, field); logWith(env, logger, TYPE(type), m, NULL, msg, ex); }

LOG_FUNCTION(nativeStaticLog__Ljava_lang_reflect_Field_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject field, jstring type, jstring m, jstring msg, jthrowable ex)
{ jobject logger = fieldValue(env, NULL, field); logWith(env, logger, TYPE(type), m, NULL, msg, ex); }

LOG_FUNCTION(nativeStaticLog__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jstring holderClass, jstring field, jstring type, jstring m, jstring msg, jthrowable ex)
{
	jobject logger = namedFieldValue(env, NULL, classNamed(env, holderClass), field);
	logWith(env, logger, TYPE(type), m, NULL, msg, ex);
}

/* log method as a Method */
LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_reflect_Method_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject logger, jobject m, jstring msg, jthrowable ex)
{ logWith(env, logger, NULL, NULL, m, msg, ex); }

LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_reflect_Method_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject holder, jclass holderClass, jstring field, jstring type, jobject m, jstring msg, jthrowable ex)
{ jobject logger = namedFieldValue(env, holder, holderClass, field); logWith(env, logger, TYPE(type), NULL, m, msg, ex); }

LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Method_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject holder, jobject field, jobject m, jstring msg, jthrowable ex)
{ logWith(env, fieldValue(env, holder, field), NULL, NULL, m, msg, ex); }

LOG_FUNCTION(nativeLog__Ljava_lang_Object_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_reflect_Method_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject holder, jstring holderClass, jstring field, jobject m, jstring msg, jthrowable ex)
{ logWith(env, namedFieldValue(env, holder, holderClass != NULL ? classNamed(env, holderClass) : NULL, field), NULL, NULL, m, msg, ex); }

LOG_FUNCTION(nativeStaticLog__Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_reflect_Method_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jclass holderClass, jstring field, jobject m, jstring msg, jthrowable ex)
{ logWith(env, namedFieldValue(env, NULL, holderClass, field), NULL, NULL, m, msg, ex); }

LOG_FUNCTION(nativeStaticLog__Ljava_lang_reflect_Field_2Ljava_lang_reflect_Method_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jobject field, jobject m, jstring msg, jthrowable ex)
{ logWith(env, fieldValue(env, NULL, field), NULL, NULL, m, msg, ex); }

LOG_FUNCTION(nativeStaticLog__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_reflect_Method_2Ljava_lang_String_2Ljava_lang_Throwable_2)
	(JNIEnv *env, jclass cls, jstring holderClass, jstring field, jobject m, jstring msg, jthrowable ex)
{ logWith(env, namedFieldValue(env, NULL, classNamed(env, holderClass), field), NULL, NULL, m, msg, ex); }
