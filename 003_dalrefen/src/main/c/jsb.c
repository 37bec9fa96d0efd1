/*
 * The native library jsb (JavaSystemBridge) on Linux: the native methods of
 * de.dalrefen.jni.JavaSystemBridge, CInfo, JavaInfo, OSInfo, SystemInfo and FileInfo, and the
 * error report through the callback handlers. Log is in log.c, CTAPI and CTAPIInfo in ctapi.c.
 */
#include <jvmti.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/utsname.h>

#include "jsb.h"

#define UNKNOWN_SIZE (-1)

static jvmtiEnv *jvmti;
static jclass factoryClass;
static jmethodID getFactory, evaluate;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
		jvmti = NULL;
	}
	return JNI_VERSION_1_6;
}

void jsb_throw(JNIEnv *env, const char *className, const char *message)
{
	jclass c = (*env)->FindClass(env, className);
	if (c != NULL) {
		(*env)->ThrowNew(env, c, message);
	}
}

/* Looks the callback handler factory up once; 0 with an exception pending if it is missing. */
static int callbacks(JNIEnv *env)
{
	jclass c;
	if (factoryClass != NULL) {
		return 1;
	}
	c = (*env)->FindClass(env, "de/dalrefen/jni/callback/impl/CallbackHandlerFactoryImpl");
	if (c == NULL) {
		return 0;
	}
	getFactory = (*env)->GetStaticMethodID(env, c, "getFactory",
		"()Lde/dalrefen/jni/callback/impl/CallbackHandlerFactoryImpl;");
	evaluate = getFactory == NULL ? NULL
		: (*env)->GetMethodID(env, c, "evaluate", "(IIIIILjava/lang/String;)Ljava/lang/Object;");
	if (evaluate == NULL) {
		return 0;
	}
	factoryClass = (*env)->NewGlobalRef(env, c);
	return 1;
}

void jsb_report(JNIEnv *env, int context, int method, int step, int code, const char *message)
{
	jobject factory;
	jstring text;
	if (!callbacks(env)) {
		return;
	}
	factory = (*env)->CallStaticObjectMethod(env, factoryClass, getFactory);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	text = (*env)->NewStringUTF(env, message != NULL ? message : "");
	if (text != NULL) {
		(*env)->CallObjectMethod(env, factory, evaluate, (jint) JSB_VERSION_1_0, (jint) context,
			(jint) method, (jint) step, (jint) code, text);
	}
}

/* JavaSystemBridge */

JNIEXPORT void JNICALL Java_de_dalrefen_jni_JavaSystemBridge_init(JNIEnv *env, jclass cls)
{
	callbacks(env);
}

/* CInfo: sizes of the C types in bytes (DWORD is the 32-bit unsigned type). */

JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeChar(JNIEnv *e, jclass c) { return sizeof(char); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeDouble(JNIEnv *e, jclass c) { return sizeof(double); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeDWord(JNIEnv *e, jclass c) { return sizeof(uint32_t); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeFloat(JNIEnv *e, jclass c) { return sizeof(float); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeInt16_1t(JNIEnv *e, jclass c) { return sizeof(int16_t); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeInt32_1t(JNIEnv *e, jclass c) { return sizeof(int32_t); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeInt64_1t(JNIEnv *e, jclass c) { return sizeof(int64_t); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeInt8_1t(JNIEnv *e, jclass c) { return sizeof(int8_t); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeInt(JNIEnv *e, jclass c) { return sizeof(int); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeLongDouble(JNIEnv *e, jclass c) { return sizeof(long double); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeLong(JNIEnv *e, jclass c) { return sizeof(long); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeShort(JNIEnv *e, jclass c) { return sizeof(short); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeUint16_1t(JNIEnv *e, jclass c) { return sizeof(uint16_t); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeUint32_1t(JNIEnv *e, jclass c) { return sizeof(uint32_t); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeUint64_1t(JNIEnv *e, jclass c) { return sizeof(uint64_t); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeUint8_1t(JNIEnv *e, jclass c) { return sizeof(uint8_t); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeUnsignedChar(JNIEnv *e, jclass c) { return sizeof(unsigned char); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeUnsignedInt(JNIEnv *e, jclass c) { return sizeof(unsigned int); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeUnsignedLong(JNIEnv *e, jclass c) { return sizeof(unsigned long); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_CInfo_getSizeUnsignedShort(JNIEnv *e, jclass c) { return sizeof(unsigned short); }

/*
 * JavaInfo: a primitive value takes the size of its JNI type; an object the size the JVM gives
 * it (JVM TI GetObjectSize, without the objects it refers to); null is of unknown size.
 */

static jlong objectSize(JNIEnv *env, jobject value)
{
	jlong size;
	if (value == NULL || jvmti == NULL || (*jvmti)->GetObjectSize(jvmti, value, &size) != JVMTI_ERROR_NONE) {
		return UNKNOWN_SIZE;
	}
	return size;
}

JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Ljava_lang_Object_2(JNIEnv *e, jclass c, jobject v) { return objectSize(e, v); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Ljava_math_BigInteger_2(JNIEnv *e, jclass c, jobject v) { return objectSize(e, v); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Z(JNIEnv *e, jclass c, jboolean v) { return sizeof(jboolean); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Ljava_lang_Boolean_2(JNIEnv *e, jclass c, jobject v) { return objectSize(e, v); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__C(JNIEnv *e, jclass c, jchar v) { return sizeof(jchar); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Ljava_lang_Character_2(JNIEnv *e, jclass c, jobject v) { return objectSize(e, v); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__D(JNIEnv *e, jclass c, jdouble v) { return sizeof(jdouble); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Ljava_lang_Double_2(JNIEnv *e, jclass c, jobject v) { return objectSize(e, v); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__F(JNIEnv *e, jclass c, jfloat v) { return sizeof(jfloat); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Ljava_lang_Float_2(JNIEnv *e, jclass c, jobject v) { return objectSize(e, v); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__I(JNIEnv *e, jclass c, jint v) { return sizeof(jint); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Ljava_lang_Integer_2(JNIEnv *e, jclass c, jobject v) { return objectSize(e, v); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__J(JNIEnv *e, jclass c, jlong v) { return sizeof(jlong); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Ljava_lang_Long_2(JNIEnv *e, jclass c, jobject v) { return objectSize(e, v); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__S(JNIEnv *e, jclass c, jshort v) { return sizeof(jshort); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Ljava_lang_Short_2(JNIEnv *e, jclass c, jobject v) { return objectSize(e, v); }
JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_JavaInfo_getSize__Ljava_lang_String_2(JNIEnv *e, jclass c, jstring v) { return objectSize(e, v); }

/* OSInfo: the kernel's release as version, its name, release, build and machine as details. */

JNIEXPORT jstring JNICALL Java_de_dalrefen_jni_OSInfo_getVersion(JNIEnv *env, jclass cls)
{
	struct utsname u;
	return uname(&u) != 0 ? NULL : (*env)->NewStringUTF(env, u.release);
}

JNIEXPORT jstring JNICALL Java_de_dalrefen_jni_OSInfo_getDetails(JNIEnv *env, jclass cls)
{
	struct utsname u;
	char text[sizeof(u.sysname) + sizeof(u.release) + sizeof(u.version) + sizeof(u.machine) + 4];
	if (uname(&u) != 0) {
		return NULL;
	}
	snprintf(text, sizeof(text), "%s %s %s %s", u.sysname, u.release, u.version, u.machine);
	return (*env)->NewStringUTF(env, text);
}

/* SystemInfo: processor facts from /proc/cpuinfo (x86 or Arm names) and the cache folders. */

/* The value of the first of the given /proc/cpuinfo fields present, into value; 0 if none is. */
static int cpuinfo(const char *const *fields, char *value, size_t size)
{
	char line[4096];
	int found = 0;
	FILE *f = fopen("/proc/cpuinfo", "r");
	if (f == NULL) {
		return 0;
	}
	for (; *fields != NULL && !found; fields++) {
		rewind(f);
		while (!found && fgets(line, sizeof(line), f) != NULL) {
			char *colon = strchr(line, ':');
			size_t n = strlen(*fields);
			if (colon != NULL && strncmp(line, *fields, n) == 0 && strspn(line + n, " \t") == (size_t) (colon - line - n)) {
				colon += strspn(colon + 1, " \t") + 1;
				colon[strcspn(colon, "\n")] = '\0';
				snprintf(value, size, "%s", colon);
				found = 1;
			}
		}
	}
	fclose(f);
	return found;
}

/* Size of the level 1 or 2 data (or unified) cache of the first processor; 0 if not known. */
static int cacheSize(int level, char *value, size_t size)
{
	char path[128], text[64];
	int i;
	for (i = 0; i < 16; i++) {
		FILE *f;
		int ok;
		snprintf(path, sizeof(path), "/sys/devices/system/cpu/cpu0/cache/index%d/level", i);
		if ((f = fopen(path, "r")) == NULL) {
			return 0;
		}
		ok = fgets(text, sizeof(text), f) != NULL && atoi(text) == level;
		fclose(f);
		snprintf(path, sizeof(path), "/sys/devices/system/cpu/cpu0/cache/index%d/type", i);
		if (ok && (f = fopen(path, "r")) != NULL) {
			ok = fgets(text, sizeof(text), f) != NULL && strncmp(text, "Instruction", 11) != 0;
			fclose(f);
		}
		snprintf(path, sizeof(path), "/sys/devices/system/cpu/cpu0/cache/index%d/size", i);
		if (ok && (f = fopen(path, "r")) != NULL) {
			ok = fgets(value, (int) size, f) != NULL;
			fclose(f);
			if (ok) {
				value[strcspn(value, "\n")] = '\0';
				return 1;
			}
		}
	}
	return 0;
}

JNIEXPORT jstring JNICALL Java_de_dalrefen_jni_SystemInfo_getInfo(JNIEnv *env, jclass cls, jstring jkey)
{
	static const char *const name[] = { "model name", "Hardware", "CPU part", NULL };
	static const char *const revision[] = { "stepping", "CPU revision", NULL };
	static const char *const type[] = { "vendor_id", "CPU implementer", NULL };
	static const char *const level[] = { "cpu family", "CPU architecture", NULL };
	static const char *const features[] = { "flags", "Features", NULL };
	char value[4096];
	const char *key;
	struct utsname u;
	int found = 0;
	if (jkey == NULL || (key = (*env)->GetStringUTFChars(env, jkey, NULL)) == NULL) {
		return NULL;
	}
	if (strcmp(key, "ProcessorName") == 0) {
		found = cpuinfo(name, value, sizeof(value));
	} else if (strcmp(key, "ProcessorRevision") == 0) {
		found = cpuinfo(revision, value, sizeof(value));
	} else if (strcmp(key, "ProcessorType") == 0) {
		found = cpuinfo(type, value, sizeof(value));
	} else if (strcmp(key, "ProcessorLevel") == 0) {
		found = cpuinfo(level, value, sizeof(value));
	} else if (strcmp(key, "ProcessorFeatures") == 0) {
		found = cpuinfo(features, value, sizeof(value));
	} else if (strcmp(key, "ProcessorArchitecture") == 0 && uname(&u) == 0) {
		found = snprintf(value, sizeof(value), "%s", u.machine) > 0;
	} else if (strcmp(key, "ProcessorL1CacheSize") == 0) {
		found = cacheSize(1, value, sizeof(value));
	} else if (strcmp(key, "ProcessorL2CacheSize") == 0) {
		found = cacheSize(2, value, sizeof(value));
	} else if (strcmp(key, "ProcessorCPUCount") == 0) {
		found = snprintf(value, sizeof(value), "%ld", sysconf(_SC_NPROCESSORS_ONLN)) > 0;
	}
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	return found ? (*env)->NewStringUTF(env, value) : NULL;
}

/*
 * FileInfo: the named attributes are those of a Windows version resource, which files on Linux
 * do not carry; after the checks of path and name that is what the call reports.
 */
JNIEXPORT jstring JNICALL Java_de_dalrefen_jni_FileInfo_getFileInfo(JNIEnv *env, jclass cls, jstring jpath, jstring jname)
{
	struct stat st;
	const char *path;
	int exists;
	if (jpath == NULL || jname == NULL || (*env)->GetStringLength(env, jpath) == 0
			|| (*env)->GetStringLength(env, jname) == 0) {
		jsb_throw(env, "java/lang/IllegalArgumentException", "file path and information name expected");
		return NULL;
	}
	if ((path = (*env)->GetStringUTFChars(env, jpath, NULL)) == NULL) {
		return NULL;
	}
	exists = stat(path, &st) == 0;
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!exists) {
		jsb_throw(env, "java/io/FileNotFoundException", "file not found");
	} else {
		jsb_throw(env, "java/lang/UnsupportedOperationException", "no version resource on this system");
	}
	return NULL;
}
