/*
 * The native library jsb, CT-API part: de.dalrefen.jni.ctapi.CTAPI and CTAPIInfo. A table of up
 * to MAX_LIBS CT-API driver libraries, each opened with dlopen and its CT_init, CT_data and
 * CT_close looked up; the handle is the table index. Errors go, with the method and step of
 * CTAPIMethodStepsConstants and the codes of CTAPIConstants, to the callback handlers
 * (CTAPICallbackHandler), which throw the CTAPIException.
 */
#include <dlfcn.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "jsb.h"

/* CTAPIConstants.MAX_LIBS */
#define MAX_LIBS 10
/* the largest command and response: CT_data gives their lengths as unsigned short */
#define MAX_BUFFER USHRT_MAX

/* codes of CTAPIConstants */
#define ERR_INVALID (-1)
#define ERR_INVALID_HANDLE 1
#define ERR_LOAD_FULL 2
#define ERR_LOAD_LIBRARY_NAME_NULL 4
#define ERR_LOAD_LIBRARY_NAME_EMPTY 8
#define ERR_LOAD 16
#define ERR_LOAD_NO_FUNCTION_INIT 32
#define ERR_LOAD_NO_FUNCTION_CLOSE 64
#define ERR_LOAD_NO_FUNCTION_DATA 128
#define ERR_UNLOAD 256
#define ERR_BUFFER_NULL 512
#define ERR_BUFFER_EMPTY 1024
#define ERR_BUFFER_TOO_LARGE 4096
#define ERR_NOT_INITIALIZED 8192
#define ERR_INITIALIZED 16384
#define SAD_HOST 2
#define SAD_REMOTE_HOST 5

/* numbers of de.dalrefen.jni.callback.CTAPIMethodEnum */
enum { LOAD_LIBRARY = 1, UNLOAD_LIBRARY, CT_INIT, CT_DATA, CT_CLOSE };

/* the functions of a CT-API driver */
typedef signed char (*ct_init_f)(unsigned short ctn, unsigned short pn);
typedef signed char (*ct_data_f)(unsigned short ctn, unsigned char *dad, unsigned char *sad,
	unsigned short lenc, unsigned char *command, unsigned short *lenr, unsigned char *response);
typedef signed char (*ct_close_f)(unsigned short ctn);

static struct library {
	void *dl;
	char *name;
	ct_init_f init;
	ct_data_f data;
	ct_close_f close;
	/* the terminal numbers initialised with CT_init and not yet closed, one bit each */
	unsigned char open[(USHRT_MAX + 1) / 8];
	int opened;
} libraries[MAX_LIBS];
static int count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void report(JNIEnv *env, int method, int step, int code, const char *message)
{
	jsb_report(env, JSB_CONTEXT_CTAPI, method, step, code, message);
}

static int isOpen(struct library *l, int ctn)
{
	return (l->open[ctn / 8] >> (ctn % 8)) & 1;
}

static void setOpen(struct library *l, int ctn, int open)
{
	if (isOpen(l, ctn) != open) {
		l->open[ctn / 8] ^= (unsigned char) (1 << (ctn % 8));
		l->opened += open ? 1 : -1;
	}
}

/* The library of a handle, or NULL after reporting step 0 of the method. */
static struct library *library(JNIEnv *env, int method, jlong handle)
{
	struct library *l = NULL;
	char text[64];
	snprintf(text, sizeof(text), "library handle %lld", (long long) handle);
	if (handle < 0 || handle >= MAX_LIBS) {
		report(env, method, 0, ERR_INVALID, text);
		return NULL;
	}
	pthread_mutex_lock(&lock);
	if (libraries[handle].dl != NULL) {
		l = &libraries[handle];
	}
	pthread_mutex_unlock(&lock);
	if (l == NULL) {
		report(env, method, 0, ERR_INVALID_HANDLE, text);
	}
	return l;
}

/* 1 if value is a CT-API unsigned short, else 0 after reporting the step. */
static int checkShort(JNIEnv *env, int method, int step, jint value, const char *what)
{
	char text[64];
	if (value >= 0 && value <= USHRT_MAX) {
		return 1;
	}
	snprintf(text, sizeof(text), "%s %d", what, (int) value);
	report(env, method, step, ERR_INVALID, text);
	return 0;
}

JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_ctapi_CTAPI_loadLibrary(JNIEnv *env, jclass cls, jstring jname)
{
	const char *name;
	void *dl;
	ct_init_f ctInit;
	ct_data_f ctData;
	ct_close_f ctClose;
	int handle, missing = 0;
	if (count >= MAX_LIBS) {
		report(env, LOAD_LIBRARY, 0, ERR_LOAD_FULL, "library table full");
		return -1;
	}
	if (jname == NULL || (*env)->GetStringLength(env, jname) == 0) {
		report(env, LOAD_LIBRARY, 1, jname == NULL ? ERR_LOAD_LIBRARY_NAME_NULL : ERR_LOAD_LIBRARY_NAME_EMPTY, "library name");
		return -1;
	}
	if ((name = (*env)->GetStringUTFChars(env, jname, NULL)) == NULL) {
		return -1;
	}
	dl = dlopen(name, RTLD_NOW | RTLD_LOCAL);
	if (dl == NULL) {
		(*env)->ReleaseStringUTFChars(env, jname, name);
		report(env, LOAD_LIBRARY, 2, ERR_LOAD, dlerror());
		return -1;
	}
	ctInit = (ct_init_f) dlsym(dl, "CT_init");
	ctClose = (ct_close_f) dlsym(dl, "CT_close");
	ctData = (ct_data_f) dlsym(dl, "CT_data");
	missing = ctInit == NULL ? ERR_LOAD_NO_FUNCTION_INIT : ctClose == NULL ? ERR_LOAD_NO_FUNCTION_CLOSE
		: ctData == NULL ? ERR_LOAD_NO_FUNCTION_DATA : 0;
	if (missing != 0) {
		dlclose(dl);
		(*env)->ReleaseStringUTFChars(env, jname, name);
		report(env, LOAD_LIBRARY, 3, missing, missing == ERR_LOAD_NO_FUNCTION_INIT ? "CT_init"
			: missing == ERR_LOAD_NO_FUNCTION_CLOSE ? "CT_close" : "CT_data");
		return -1;
	}
	pthread_mutex_lock(&lock);
	for (handle = 0; handle < MAX_LIBS && libraries[handle].dl != NULL; handle++) {
	}
	if (handle < MAX_LIBS) {
		struct library *l = &libraries[handle];
		memset(l, 0, sizeof(*l));
		l->dl = dl;
		l->name = strdup(name);
		l->init = ctInit;
		l->data = ctData;
		l->close = ctClose;
		count++;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	if (handle == MAX_LIBS) {
		dlclose(dl);
		report(env, LOAD_LIBRARY, 4, ERR_LOAD_FULL, "no free handle");
		return -1;
	}
	return handle;
}

JNIEXPORT void JNICALL Java_de_dalrefen_jni_ctapi_CTAPI_unloadLibrary(JNIEnv *env, jclass cls, jlong handle)
{
	struct library *l = library(env, UNLOAD_LIBRARY, handle);
	void *dl;
	if (l == NULL) {
		return;
	}
	if (l->opened > 0) {
		report(env, UNLOAD_LIBRARY, 1, ERR_INITIALIZED, l->name);
		return;
	}
	pthread_mutex_lock(&lock);
	dl = l->dl;
	free(l->name);
	memset(l, 0, sizeof(*l));
	count--;
	pthread_mutex_unlock(&lock);
	if (dlclose(dl) != 0) {
		report(env, UNLOAD_LIBRARY, 2, ERR_UNLOAD, dlerror());
	}
}

JNIEXPORT jint JNICALL Java_de_dalrefen_jni_ctapi_CTAPI_getLibraryCount(JNIEnv *env, jclass cls)
{
	return count;
}

JNIEXPORT jint JNICALL Java_de_dalrefen_jni_ctapi_CTAPI_getFreeLibraryCount(JNIEnv *env, jclass cls)
{
	return MAX_LIBS - count;
}

JNIEXPORT jint JNICALL Java_de_dalrefen_jni_ctapi_CTAPI_getMaximumLibraryCount(JNIEnv *env, jclass cls)
{
	return MAX_LIBS;
}

JNIEXPORT void JNICALL Java_de_dalrefen_jni_ctapi_CTAPI_ctInit(JNIEnv *env, jclass cls, jlong handle, jint ctn, jint port)
{
	struct library *l = library(env, CT_INIT, handle);
	signed char r;
	if (l == NULL || !checkShort(env, CT_INIT, 1, ctn, "terminal number") || !checkShort(env, CT_INIT, 2, port, "port")) {
		return;
	}
	r = l->init((unsigned short) ctn, (unsigned short) port);
	if (r != 0) {
		report(env, CT_INIT, 3, r, "CT_init");
		return;
	}
	pthread_mutex_lock(&lock);
	setOpen(l, ctn, 1);
	pthread_mutex_unlock(&lock);
}

/* 1 if the buffer can be passed to CT_data, else 0 after reporting the step. */
static int checkBuffer(JNIEnv *env, int step, jbyteArray buffer, const char *what)
{
	jsize n = buffer == NULL ? 0 : (*env)->GetArrayLength(env, buffer);
	int code = buffer == NULL ? ERR_BUFFER_NULL : n == 0 ? ERR_BUFFER_EMPTY : n > MAX_BUFFER ? ERR_BUFFER_TOO_LARGE : 0;
	if (code != 0) {
		report(env, CT_DATA, step, code, what);
	}
	return code == 0;
}

static int isHost(jint address)
{
	return address == SAD_HOST || address == SAD_REMOTE_HOST;
}

JNIEXPORT jint JNICALL Java_de_dalrefen_jni_ctapi_CTAPI_ctData(JNIEnv *env, jclass cls, jlong handle, jint ctn,
	jint source, jint destination, jbyteArray input, jbyteArray output)
{
	struct library *l = library(env, CT_DATA, handle);
	unsigned char dad = (unsigned char) destination, sad = (unsigned char) source, *command, *response;
	unsigned short lenr;
	int open;
	signed char r;
	if (l == NULL || !checkShort(env, CT_DATA, 1, ctn, "terminal number")) {
		return -1;
	}
	if (source < 0 || source > 14) {
		report(env, CT_DATA, 2, ERR_INVALID, "source");
		return -1;
	}
	if (destination < 0 || destination > 14) {
		report(env, CT_DATA, 3, ERR_INVALID, "destination");
		return -1;
	}
	/*
	 * Between the terminal, its cards and the host one end must be a host. As 2 and 5 name a host
	 * as well as ICC 2 and ICC 5, a pair that breaks this from the destination's side (step 5) has
	 * already broken it from the source's side (step 4).
	 */
	if (!isHost(source) && !isHost(destination)) {
		report(env, CT_DATA, 4, ERR_INVALID, "source and destination");
		return -1;
	}
	if (!checkBuffer(env, 6, input, "input buffer") || !checkBuffer(env, 7, output, "output buffer")) {
		return -1;
	}
	pthread_mutex_lock(&lock);
	open = isOpen(l, ctn);
	pthread_mutex_unlock(&lock);
	if (!open) {
		report(env, CT_DATA, 8, ERR_NOT_INITIALIZED, "terminal not initialised");
		return -1;
	}
	lenr = (unsigned short) (*env)->GetArrayLength(env, output);
	command = (unsigned char *) (*env)->GetByteArrayElements(env, input, NULL);
	response = malloc(lenr);
	if (command == NULL || response == NULL) {
		if (command != NULL) {
			(*env)->ReleaseByteArrayElements(env, input, (jbyte *) command, JNI_ABORT);
		}
		free(response);
		jsb_throw(env, "java/lang/OutOfMemoryError", "CT_data buffers");
		return -1;
	}
	r = l->data((unsigned short) ctn, &dad, &sad, (unsigned short) (*env)->GetArrayLength(env, input), command, &lenr, response);
	(*env)->ReleaseByteArrayElements(env, input, (jbyte *) command, JNI_ABORT);
	if (r == 0) {
		(*env)->SetByteArrayRegion(env, output, 0, lenr, (jbyte *) response);
	}
	free(response);
	if (r != 0) {
		report(env, CT_DATA, 9, r, "CT_data");
		return -1;
	}
	return lenr;
}

JNIEXPORT void JNICALL Java_de_dalrefen_jni_ctapi_CTAPI_ctClose(JNIEnv *env, jclass cls, jlong handle, jint ctn)
{
	struct library *l = library(env, CT_CLOSE, handle);
	int open;
	signed char r;
	if (l == NULL || !checkShort(env, CT_CLOSE, 1, ctn, "terminal number")) {
		return;
	}
	pthread_mutex_lock(&lock);
	open = isOpen(l, ctn);
	pthread_mutex_unlock(&lock);
	if (!open) {
		report(env, CT_CLOSE, 2, ERR_NOT_INITIALIZED, "terminal not initialised");
		return;
	}
	r = l->close((unsigned short) ctn);
	if (r != 0) {
		report(env, CT_CLOSE, 3, r, "CT_close");
		return;
	}
	pthread_mutex_lock(&lock);
	setOpen(l, ctn, 0);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_ctapi_CTAPIInfo_getMaximumSizeTransmitInputBuffer(JNIEnv *env, jclass cls)
{
	return MAX_BUFFER;
}

JNIEXPORT jlong JNICALL Java_de_dalrefen_jni_ctapi_CTAPIInfo_getMaximumSizeTransmitOutputBuffer(JNIEnv *env, jclass cls)
{
	return MAX_BUFFER;
}

JNIEXPORT jint JNICALL Java_de_dalrefen_jni_ctapi_CTAPIInfo_getCMaximumLibraryCount(JNIEnv *env, jclass cls)
{
	return MAX_LIBS;
}

JNIEXPORT jint JNICALL Java_de_dalrefen_jni_ctapi_CTAPIInfo_getMaximumLibraryCount(JNIEnv *env, jclass cls)
{
	return MAX_LIBS;
}

/* The table: count and maximum, then each loaded library with its open terminals. */
JNIEXPORT jstring JNICALL Java_de_dalrefen_jni_ctapi_CTAPIInfo_getInfo(JNIEnv *env, jclass cls)
{
	char text[MAX_LIBS * (PATH_MAX + 64) + 128];
	size_t n;
	int i;
	pthread_mutex_lock(&lock);
	n = snprintf(text, sizeof(text), "CT-API libraries: %d of %d, buffers: %d bytes", count, MAX_LIBS, MAX_BUFFER);
	for (i = 0; i < MAX_LIBS; i++) {
		if (libraries[i].dl != NULL && n < sizeof(text)) {
			n += snprintf(text + n, sizeof(text) - n, "\n  handle %d: %s, terminals open: %d", i,
				libraries[i].name, libraries[i].opened);
		}
	}
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, text);
}
