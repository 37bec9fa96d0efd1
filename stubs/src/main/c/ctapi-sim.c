/*
 * Stand-in for a CT-API card reader driver (a device with its vendor library, not to be had
 * here): a plain shared library exporting CT_init, CT_data and CT_close that hands each call on,
 * through JNI in the same process, to the Java stand-in stub.ctapi.SimulatedCTAPI (driverInit,
 * driverData, driverClose), whose ICC slots hold the simulated cards. It works only inside a
 * running Java VM, as when the jsb bridge (de.dalrefen.jni.ctapi.CTAPI) loads it.
 */
#include <dlfcn.h>
#include <jni.h>

#define ERR_MEMORY (-11)
#define ERR_HTSI (-128)

typedef jint (*created_vms_f)(JavaVM **vms, jsize size, jsize *count);

/* The JNI environment of this thread in the running VM (attached if need be), or NULL. */
static JNIEnv *attach(JavaVM **vm, int *attached)
{
	created_vms_f created = (created_vms_f) dlsym(RTLD_DEFAULT, "JNI_GetCreatedJavaVMs");
	void *jvm = created != NULL ? NULL : dlopen("libjvm.so", RTLD_NOW | RTLD_NOLOAD);
	JNIEnv *env = NULL;
	jsize n = 0;
	*attached = 0;
	if (jvm != NULL) {
		created = (created_vms_f) dlsym(jvm, "JNI_GetCreatedJavaVMs");
		dlclose(jvm);
	}
	if (created == NULL || created(vm, 1, &n) != JNI_OK || n < 1) {
		return NULL;
	}
	if ((**vm)->GetEnv(*vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
		if ((**vm)->AttachCurrentThread(*vm, (void **) &env, NULL) != JNI_OK) {
			return NULL;
		}
		*attached = 1;
	}
	return env;
}

/* The static method of SimulatedCTAPI, or NULL (no exception pending). */
static jmethodID entry(JNIEnv *env, jclass *cls, const char *name, const char *signature)
{
	jmethodID id = NULL;
	*cls = (*env)->FindClass(env, "stub/ctapi/SimulatedCTAPI");
	if (*cls != NULL) {
		id = (*env)->GetStaticMethodID(env, *cls, name, signature);
	}
	(*env)->ExceptionClear(env);
	return id;
}

/* The return code of the Java call: an exception thrown there is ERR_HTSI. */
static jint result(JNIEnv *env, jint r)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return ERR_HTSI;
	}
	return r;
}

static void detach(JavaVM *vm, int attached)
{
	if (attached) {
		(*vm)->DetachCurrentThread(vm);
	}
}

/* Calls the static int method of SimulatedCTAPI with the terminal number and the port (which driverClose does not take). */
static signed char call(const char *name, const char *signature, jint ctn, jint pn)
{
	JavaVM *vm;
	jclass cls;
	jmethodID id;
	int attached;
	jint r = ERR_HTSI;
	JNIEnv *env = attach(&vm, &attached);
	if (env == NULL) {
		return ERR_HTSI;
	}
	if ((id = entry(env, &cls, name, signature)) != NULL) {
		r = result(env, (*env)->CallStaticIntMethod(env, cls, id, ctn, pn));
	}
	detach(vm, attached);
	return (signed char) r;
}

signed char CT_init(unsigned short ctn, unsigned short pn)
{
	return call("driverInit", "(II)I", ctn, pn);
}

/*
 * The command goes from *sad to *dad; the response of up to *lenr bytes comes back in response,
 * its length in *lenr, and *dad and *sad change places (the response goes from the former
 * destination to the former source).
 */
signed char CT_data(unsigned short ctn, unsigned char *dad, unsigned char *sad, unsigned short lenc,
	unsigned char *command, unsigned short *lenr, unsigned char *response)
{
	JavaVM *vm;
	jclass cls;
	jmethodID id;
	jbyteArray in, out;
	int attached;
	jint r = ERR_HTSI;
	JNIEnv *env = attach(&vm, &attached);
	if (env == NULL) {
		return ERR_HTSI;
	}
	id = entry(env, &cls, "driverData", "(III[B[B)I");
	in = (*env)->NewByteArray(env, lenc);
	out = (*env)->NewByteArray(env, *lenr);
	if (id != NULL && in != NULL && out != NULL) {
		(*env)->SetByteArrayRegion(env, in, 0, lenc, (jbyte *) command);
		r = result(env, (*env)->CallStaticIntMethod(env, cls, id, (jint) ctn, (jint) *dad, (jint) *sad, in, out));
		if (r > *lenr) {
			r = ERR_MEMORY;
		} else if (r >= 0) {
			unsigned char destination = *dad;
			(*env)->GetByteArrayRegion(env, out, 0, r, (jbyte *) response);
			*lenr = (unsigned short) r;
			*dad = *sad;
			*sad = destination;
			r = 0;
		}
	}
	(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, in);
	(*env)->DeleteLocalRef(env, out);
	detach(vm, attached);
	return (signed char) r;
}

signed char CT_close(unsigned short ctn)
{
	return call("driverClose", "(I)I", ctn, 0);
}
